// Stand-in for Minecraft's entity.SpawnReason (class_3730) so the mod can run without the game; not the real class.
package net.minecraft;

/** Why an entity is created; the mod only ever passes the one below. */
public enum class_3730 {
    field_16462
}
