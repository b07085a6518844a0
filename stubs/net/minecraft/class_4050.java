// Stand-in for Minecraft's EntityPose (class_4050) so the mod can run without the game; not the real class.
package net.minecraft;

public enum class_4050 {
    /** STANDING (the default pose of the entity stand-ins) */
    field_18076,
    /** CROUCHING */
    field_18081
}
