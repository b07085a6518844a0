// Stand-in for Minecraft's SoundCategory (class_3419) so the mod can run without the game; not the real class.
package net.minecraft;

public enum class_3419 {
    /** PLAYERS */
    field_15248
}
