// Stand-in for Minecraft's Hand (class_1268) so the mod can run without the game; not the real class.
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND */
    field_5808,
    /** OFF_HAND (the entity stand-ins report it for off-hand use) */
    field_5810
}
