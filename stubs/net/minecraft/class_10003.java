// Stand-in for Minecraft's BlockDisplayEntityRenderState (class_10003) so the mod can run without the game; not the real class.
package net.minecraft;

/** The render state of a block display: its display state and the block it shows. */
public class class_10003 extends class_8138.DisplayState {
    /** data: the block shown, or null before the display was first built */
    public class_8113.class_8115.class_8225 field_53273;
}
