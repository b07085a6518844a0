// Stand-in for Minecraft's PlayerModelPart (class_1664) so the mod can run without the game; not the real class.
package net.minecraft;

/** The toggleable skin layers, in the game's order; each has one bit of the shown-parts mask. */
public enum class_1664 {
    /** CAPE */
    field_7559,
    /** JACKET */
    field_7564,
    /** LEFT_SLEEVE */
    field_7568,
    /** RIGHT_SLEEVE */
    field_7570,
    /** LEFT_PANTS_LEG */
    field_7566,
    /** RIGHT_PANTS_LEG */
    field_7565,
    /** HAT */
    field_7563;

    public int method_7430() {
        return 1 << ordinal();
    }
}
