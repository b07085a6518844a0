// Stand-in for Minecraft's PlayerEntityRenderState (class_10055) so the mod can run without the game; not the real class.
package net.minecraft;

/** The render state of a player: its entity id, skin and which outer skin layers show. */
public class class_10055 extends class_10426 {
    /** id: the player's entity id */
    public int field_53528;
    /** hatVisible, jacketVisible */
    public boolean field_53543, field_53544;
    /** leftSleeveVisible, rightSleeveVisible */
    public boolean field_53530, field_53531;
    /** leftPantsLegVisible, rightPantsLegVisible */
    public boolean field_53545, field_53546;
    /** The skin the player is drawn with. */
    public class_8685 skinTextures;
}
