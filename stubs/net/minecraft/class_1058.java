// Stand-in for Minecraft's Sprite (class_1058) so the mod can run without the game; not the real class.
package net.minecraft;

/** A region of an atlas texture, from (minU, minV) to (maxU, maxV). */
public class class_1058 {
    private final class_2960 atlas;
    private final float minU, minV, maxU, maxV;

    /** Host side: the region of the atlas a sprite covers. */
    public class_1058(class_2960 atlas, float minU, float minV, float maxU, float maxV) {
        this.atlas = atlas;
        this.minU = minU;
        this.minV = minV;
        this.maxU = maxU;
        this.maxV = maxV;
    }

    /** getTextureSpecificVertexConsumer: passes vertices on with texture coordinates moved into the sprite's region */
    public class_4588 method_24108(class_4588 vertices) {
        return new class_4588() {
            @Override
            public class_4588 method_22912(float x, float y, float z) {
                vertices.method_22912(x, y, z);
                return this;
            }

            @Override
            public class_4588 method_1336(int red, int green, int blue, int alpha) {
                vertices.method_1336(red, green, blue, alpha);
                return this;
            }

            @Override
            public class_4588 method_39415(int argb) {
                vertices.method_39415(argb);
                return this;
            }

            @Override
            public class_4588 method_22913(float u, float v) {
                vertices.method_22913(minU + (maxU - minU) * u, minV + (maxV - minV) * v);
                return this;
            }

            @Override
            public class_4588 method_60796(int u, int v) {
                vertices.method_60796(u, v);
                return this;
            }

            @Override
            public class_4588 method_22921(int block, int sky) {
                vertices.method_22921(block, sky);
                return this;
            }

            @Override
            public class_4588 method_22914(float x, float y, float z) {
                vertices.method_22914(x, y, z);
                return this;
            }

            @Override
            public class_4588 method_75298(float width) {
                vertices.method_75298(width);
                return this;
            }
        };
    }

    @Override
    public String toString() {
        return "Sprite[" + atlas + " " + minU + "," + minV + " to " + maxU + "," + maxV + "]";
    }
}
