// Stand-in for Minecraft's HeldItemFeatureRenderer (class_989) so the mod can run without the game; not the real class.
package net.minecraft;

/** Draws the items in an entity's hands, held at the end of each arm. */
public class class_989<S extends class_10426, M extends class_572<S>> extends class_3887<S, M> {
    public class_989(M model) {
        super(model);
    }

    @Override
    public void submit(class_4587 poses, class_11659 collector, int light, S state) {
        method_4192(state, state.rightHandItem, state.rightHandStack, class_1306.field_6183, poses, collector, light);
        method_4192(state, state.leftHandItem, state.leftHandStack, class_1306.field_6182, poses, collector, light);
    }

    /** renderItem: the hand's item, moved to the hand and turned to point forward */
    protected void method_4192(S state, class_10444 item, class_1799 stack, class_1306 arm, class_4587 poses,
                               class_11659 collector, int light) {
        if (item.method_65606()) return;
        poses.method_22903();
        method_17165().method_72859(state, arm, poses);
        poses.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
        poses.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        poses.method_46416((arm == class_1306.field_6182 ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        item.method_65604(poses, collector, light, class_4608.field_21444, 0);
        poses.method_22909();
    }
}
