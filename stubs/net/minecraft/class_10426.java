// Stand-in for Minecraft's ArmedEntityRenderState (class_10426) so the mod can run without the game; not the real class.
package net.minecraft;

/** The render state of a living entity with hands: its main arm and what each hand holds. */
public class class_10426 extends class_10042 {
    /** mainArm */
    public class_1306 field_55303 = class_1306.field_6183;
    /** The items in the right and left hands, ready to draw, and the stacks they were made from. */
    public final class_10444 rightHandItem = new class_10444();
    public final class_10444 leftHandItem = new class_10444();
    public class_1799 rightHandStack = class_1799.field_8037;
    public class_1799 leftHandStack = class_1799.field_8037;
}
