// Stand-in for Minecraft's EquipmentSlot (class_1304) so the mod can run without the game; not the real class.
package net.minecraft;

/** The slots the mod copies and reads, in the game's order. */
public enum class_1304 {
    /** MAINHAND */
    field_6173,
    /** OFFHAND */
    field_6171,
    /** FEET */
    field_6166,
    /** LEGS */
    field_6172,
    /** CHEST */
    field_6174,
    /** HEAD */
    field_6169
}
