// Stand-in for Minecraft's LivingEntityRenderState (class_10042) so the mod can run without the game; not the real class.
package net.minecraft;

/** The render state of a living entity: body and head turn, walk cycle and death. */
public class class_10042 extends class_10017 {
    /** deathTime: ticks since death plus the partial tick, 0 while alive */
    public float field_53449;
    /** hurt: shows the red hurt tint */
    public boolean field_53460;
    /** Body yaw in degrees. */
    public float bodyYaw;
    /** Head yaw relative to the body, in degrees. */
    public float relativeHeadYaw;
    /** Head pitch in degrees. */
    public float pitch;
    /** Walk cycle position and how far the limbs swing (0 to 1). */
    public float limbSwingAnimationProgress;
    public float limbSwingAmplitude;
    /** Invisible entities draw no body. */
    public boolean invisible;
}
