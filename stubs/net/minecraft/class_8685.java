// Stand-in for Minecraft's client.util.SkinTextures (class_8685) so the mod can run without the game; not the real class.
package net.minecraft;

/**
 * A player's skin: the body texture and the arm width. The stand-ins draw no capes or elytras, so those
 * textures are not kept.
 */
public record class_8685(class_12079.class_10726 comp_1626, class_7920 comp_1629) {
    /** create: from the body, cape and elytra textures and the model type */
    public static class_8685 method_74884(class_12079.class_10726 body, class_12079.class_10726 cape,
            class_12079.class_10726 elytra, class_7920 model) {
        return new class_8685(body, model);
    }
}
