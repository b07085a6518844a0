// Stand-in for Minecraft's BipedEntityModel (class_572) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.List;
import java.util.Map;

/**
 * A humanoid model: head (with the hat layer as its child "hat"), body, arms and legs as children of the
 * root named "head", "body", "right_arm", "left_arm", "right_leg" and "left_leg". It turns the head from
 * the state and swings arms and legs with the walk cycle.
 */
public class class_572<T extends class_10042> extends class_3879<T> {
    /** head, hat */
    public final class_630 field_3398, field_3394;
    /** body */
    public final class_630 field_3391;
    /** rightArm, leftArm */
    public final class_630 field_3401, field_27433;
    /** rightLeg, leftLeg */
    public final class_630 field_3392, field_3397;

    public class_572(class_630 root) {
        super(root);
        field_3398 = root.method_32086("head");
        field_3394 = field_3398.method_32086("hat");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
    }

    @Override
    public void method_2819(T state) {
        super.method_2819(state);
        field_3398.field_3675 = (float) Math.toRadians(state.relativeHeadYaw);
        field_3398.field_3654 = (float) Math.toRadians(state.pitch);
        // Opposite arm and leg swing together, a half cycle apart from the other pair.
        float phase = state.limbSwingAnimationProgress * 0.6662F;
        float amount = Math.min(state.limbSwingAmplitude, 1.0F);
        field_3401.field_3654 = (float) Math.cos(phase + Math.PI) * amount;
        field_27433.field_3654 = (float) Math.cos(phase) * amount;
        field_3392.field_3654 = (float) Math.cos(phase) * 1.4F * amount;
        field_3397.field_3654 = (float) Math.cos(phase + Math.PI) * 1.4F * amount;
    }

    /** setArmAngle: moves the pose to the hand's arm, as held items are placed */
    public void method_72859(T state, class_1306 arm, class_4587 poses) {
        root.method_22703(poses);
        (arm == class_1306.field_6182 ? field_27433 : field_3401).method_22703(poses);
    }

    /** A model part at the pivot (model pixels) with the given children and cubes. */
    static class_630 part(float pivotX, float pivotY, float pivotZ, Map<String, class_630> children,
                          class_630.class_628... cubes) {
        return new class_630(List.of(cubes), children, new class_5603(pivotX, pivotY, pivotZ, 0.0F, 0.0F, 0.0F));
    }
}
