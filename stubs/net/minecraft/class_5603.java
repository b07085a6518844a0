// Stand-in for Minecraft's ModelTransform (class_5603) so the mod can run without the game; not the real class.
package net.minecraft;

/** A model part's pose: pivot in model pixels and rotation (pitch, yaw, roll) in radians. */
public record class_5603(float comp_2997, float comp_2998, float comp_2999,
                         float comp_3000, float comp_3001, float comp_3002) {
}
