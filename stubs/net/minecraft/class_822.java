// Stand-in for Minecraft's BeaconBlockEntityRenderer (class_822) so the mod can run without the game; not the real class.
package net.minecraft;

import org.joml.Quaternionf;

/** Draws beacon beams: an opaque turning core inside a faint translucent glow, centred on (0.5, 0.5). */
public class class_822 {
    /** BEAM_TEXTURE */
    public static final class_2960 field_4338 = class_2960.method_60656("textures/entity/beacon_beam.png");

    private class_822() {
    }

    /**
     * renderBeam: a beam from {@code yOffset} up {@code height} blocks; the core has half-width
     * {@code innerRadius} and the glow {@code outerRadius}, both times {@code radiusScale}. {@code time}
     * (ticks) turns the core and scrolls the texture.
     */
    public static void method_3545(class_4587 poses, class_11659 collector, class_2960 texture, float radiusScale,
                                   float time, int yOffset, int height, int color, float innerRadius, float outerRadius) {
        float bottom = yOffset;
        float top = yOffset + height;
        // The texture slides down the beam by a fifth of its height per tick.
        float scroll = -(time * 0.2F - (float) Math.floor(time * 0.2F));
        float core = innerRadius * radiusScale;
        float glow = outerRadius * radiusScale;
        poses.method_22903();
        poses.method_46416(0.5F, 0.0F, 0.5F);
        poses.method_22903();
        poses.method_22907(new Quaternionf().rotationY((float) Math.toRadians(time * 2.25F - 45.0F)));
        collector.method_73483(poses, class_12249.method_75988(texture, false),
                (pose, vertices) -> prism(pose, vertices, 0xFF000000 | color, bottom, top, core, scroll, height));
        poses.method_22909();
        collector.method_73483(poses, class_12249.method_75988(texture, true),
                (pose, vertices) -> prism(pose, vertices, 0x20000000 | color & 0xFFFFFF, bottom, top, glow, scroll, height));
        poses.method_22909();
    }

    /** The four sides of an upright square prism of the given half-width. */
    private static void prism(class_4587.class_4665 pose, class_4588 vertices, int color, float bottom, float top,
                              float half, float scroll, int height) {
        float[][] corners = {{-half, -half}, {half, -half}, {half, half}, {-half, half}};
        float vTop = scroll;
        float vBottom = scroll + height;
        for (int side = 0; side < 4; side++) {
            float[] a = corners[side];
            float[] b = corners[(side + 1) % 4];
            float normalX = (a[0] + b[0]) * 0.5F;
            float normalZ = (a[1] + b[1]) * 0.5F;
            vertex(pose, vertices, color, a[0], top, a[1], 0.0F, vTop, normalX, normalZ);
            vertex(pose, vertices, color, a[0], bottom, a[1], 0.0F, vBottom, normalX, normalZ);
            vertex(pose, vertices, color, b[0], bottom, b[1], 1.0F, vBottom, normalX, normalZ);
            vertex(pose, vertices, color, b[0], top, b[1], 1.0F, vTop, normalX, normalZ);
        }
    }

    private static void vertex(class_4587.class_4665 pose, class_4588 vertices, int color, float x, float y, float z,
                               float u, float v, float normalX, float normalZ) {
        vertices.method_56824(pose, x, y, z).method_39415(color).method_22913(u, v)
                .method_22922(class_4608.field_21444).method_60803(0x00F000F0)
                .method_60831(pose, normalX, 0.0F, normalZ);
    }
}
