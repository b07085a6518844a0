// Stand-in for Minecraft's (name newer than the mappings) (class_7920) so the mod can run without the game; not the real class.
package net.minecraft;

/** The player model type: the arm width of a player skin. */
public enum class_7920 {
    /** SLIM: three-pixel arms */
    field_41122,
    /** WIDE: four-pixel arms */
    field_41123
}
