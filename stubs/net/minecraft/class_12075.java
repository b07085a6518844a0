// Stand-in for Minecraft's CameraRenderState (class_12075) so the mod can run without the game; not the real class.
package net.minecraft;

/** Where the camera is for the frame being drawn. */
public class class_12075 {
    /** pos: the camera position in the level */
    public class_243 field_63078 = new class_243(0.0, 0.0, 0.0);
}
