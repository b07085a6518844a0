// Stand-in for Minecraft's SpriteAtlasTexture (class_1059) so the mod can run without the game; not the real class.
package net.minecraft;

/** A texture made of many sprites. */
public class class_1059 {
    /** BLOCK_ATLAS_TEXTURE */
    public static final class_2960 field_5275 = class_2960.method_60656("textures/atlas/blocks.png");

    private class_1059() {
    }
}
