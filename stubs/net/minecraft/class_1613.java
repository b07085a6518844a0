// Stand-in for Minecraft's entity.mob.SkeletonEntity (class_1613) so the mod can run without the game; not the real class.
package net.minecraft;

/** A skeleton; with its AI off it stands where it is put. */
public class class_1613 extends class_1309 {
    private boolean aiDisabled;

    public class_1613(class_1299<? extends class_1613> type, class_1937 level) {
        super(type, level);
    }

    /** setAiDisabled */
    public void method_5977(boolean aiDisabled) {
        this.aiDisabled = aiDisabled;
    }
}
