// Stand-in for Minecraft's PlayerEntityModel (class_591) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player model on a 64x64 skin: the humanoid parts, each with its outer skin layer as a child
 * ("hat", "jacket", "left_sleeve", "right_sleeve", "left_pants", "right_pants"), and arms four pixels
 * wide or three when slim. The layers show as the render state says.
 */
public class class_591 extends class_572<class_10055> {
    /** jacket */
    public final class_630 field_3483;
    /** leftSleeve, rightSleeve */
    public final class_630 field_3484, field_3486;
    /** leftPants, rightPants */
    public final class_630 field_3482, field_3479;

    public class_591(boolean slim) {
        super(tree(slim));
        field_3483 = field_3391.method_32086("jacket");
        field_3484 = field_27433.method_32086("left_sleeve");
        field_3486 = field_3401.method_32086("right_sleeve");
        field_3482 = field_3397.method_32086("left_pants");
        field_3479 = field_3392.method_32086("right_pants");
    }

    @Override
    public void method_2819(class_10055 state) {
        super.method_2819(state);
        field_3394.field_3665 = state.field_53543;
        field_3483.field_3665 = state.field_53544;
        field_3484.field_3665 = state.field_53530;
        field_3486.field_3665 = state.field_53531;
        field_3482.field_3665 = state.field_53545;
        field_3479.field_3665 = state.field_53546;
    }

    /** setArmAngle: the player model declares its own, placing the hand as the humanoid does */
    @Override
    public void method_72859(class_10055 state, class_1306 arm, class_4587 poses) {
        super.method_72859(state, arm, poses);
    }

    private static class_630 tree(boolean slim) {
        float armWidth = slim ? 3.0F : 4.0F;
        float armY = slim ? 2.5F : 2.0F;
        Map<String, class_630> parts = new LinkedHashMap<>();
        parts.put("head", limb(0, 0, 0, 0, 0, -4, -8, -4, 8, 8, 8, "hat", 32, 0, 0.5F));
        parts.put("body", limb(0, 0, 0, 16, 16, -4, 0, -2, 8, 12, 4, "jacket", 16, 32, 0.25F));
        parts.put("right_arm", limb(-5, armY, 0, 40, 16, slim ? -2 : -3, -2, -2, armWidth, 12, 4, "right_sleeve", 40, 32, 0.25F));
        parts.put("left_arm", limb(5, armY, 0, 32, 48, -1, -2, -2, armWidth, 12, 4, "left_sleeve", 48, 48, 0.25F));
        parts.put("right_leg", limb(-1.9F, 12, 0, 0, 16, -2, 0, -2, 4, 12, 4, "right_pants", 0, 32, 0.25F));
        parts.put("left_leg", limb(1.9F, 12, 0, 16, 48, -2, 0, -2, 4, 12, 4, "left_pants", 0, 48, 0.25F));
        return part(0, 0, 0, parts);
    }

    /** A part with one cube and, as its child, the same cube grown into the outer layer. */
    private static class_630 limb(float pivotX, float pivotY, float pivotZ, int u, int v,
                                  float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                                  String layer, int layerU, int layerV, float layerDilation) {
        class_630 outer = part(0, 0, 0, Map.of(),
                new class_630.class_628(layerU, layerV, x, y, z, sizeX, sizeY, sizeZ, layerDilation, false, 64, 64));
        return part(pivotX, pivotY, pivotZ, Map.of(layer, outer),
                new class_630.class_628(u, v, x, y, z, sizeX, sizeY, sizeZ, 0.0F, false, 64, 64));
    }
}
