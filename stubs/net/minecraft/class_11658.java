// Stand-in for Minecraft's LevelRenderState (class_11658) so the mod can run without the game; not the real class.
package net.minecraft;

/** What the level renderer gathered for the frame being drawn. */
public class class_11658 {
    /** cameraRenderState */
    public final class_12075 field_63082 = new class_12075();
}
