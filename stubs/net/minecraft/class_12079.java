// Stand-in for Minecraft's ClientAsset (class_12079) so the mod can run without the game; not the real class.
package net.minecraft;

/** An asset the client loads by id. */
public interface class_12079 {
    /** Stand-in for ClientAsset$ResourceTexture: a texture by id and the path it is loaded from. */
    record class_10726(class_2960 id, class_2960 comp_3627) implements class_12079 {
    }
}
