// Stand-in for Minecraft's Arm (class_1306) so the mod can run without the game; not the real class.
package net.minecraft;

public enum class_1306 {
    /** LEFT */
    field_6182,
    /** RIGHT */
    field_6183
}
