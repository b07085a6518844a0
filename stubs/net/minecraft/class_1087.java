// Stand-in for Minecraft's BakedModel / block state model (class_1087) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A block's model as quads in block units (0 to 1), one box of quads per box of the block's shape. */
public class class_1087 {
    private final List<class_630.class_593> quads;

    private class_1087(List<class_630.class_593> quads) {
        this.quads = List.copyOf(quads);
    }

    /** A model made of the given boxes (block units), each face textured with the whole texture. */
    static class_1087 of(List<class_238> boxes) {
        List<class_630.class_593> quads = new ArrayList<>();
        for (class_238 box : boxes) {
            float x = (float) box.field_1323 * 16.0F, y = (float) box.field_1322 * 16.0F, z = (float) box.field_1321 * 16.0F;
            float sizeX = (float) (box.field_1320 - box.field_1323) * 16.0F;
            float sizeY = (float) (box.field_1325 - box.field_1322) * 16.0F;
            float sizeZ = (float) (box.field_1324 - box.field_1321) * 16.0F;
            // Each face maps to the whole 0..1 texture: unwrap on a texture sized to the face.
            for (class_630.class_593 face : new class_630.class_628(0, 0, x, y, z, sizeX, sizeY, sizeZ, 0.0F, false, 1.0F, 1.0F).field_3649) {
                quads.add(wholeTexture(face));
            }
        }
        return new class_1087(quads);
    }

    private static class_630.class_593 wholeTexture(class_630.class_593 face) {
        class_630.class_618[] corners = face.comp_3184();
        float minU = Float.POSITIVE_INFINITY, maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
        for (class_630.class_618 corner : corners) {
            minU = Math.min(minU, corner.comp_3187());
            maxU = Math.max(maxU, corner.comp_3187());
            minV = Math.min(minV, corner.comp_3188());
            maxV = Math.max(maxV, corner.comp_3188());
        }
        class_630.class_618[] remapped = new class_630.class_618[corners.length];
        for (int i = 0; i < corners.length; i++) {
            class_630.class_618 corner = corners[i];
            remapped[i] = new class_630.class_618(corner.pos(),
                    maxU > minU ? (corner.comp_3187() - minU) / (maxU - minU) : 0.0F,
                    maxV > minV ? (corner.comp_3188() - minV) / (maxV - minV) : 0.0F);
        }
        return new class_630.class_593(remapped, face.comp_3185());
    }

    List<class_630.class_593> quads() {
        return quads;
    }
}
