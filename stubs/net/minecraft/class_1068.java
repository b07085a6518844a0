// Stand-in for Minecraft's client.util.DefaultSkinHelper (class_1068) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The skins a player without a skin of its own is drawn with, chosen by its UUID. */
public final class class_1068 {
    private class_1068() {
    }

    /** getSkinTextures: wide Steve or slim Alex, by the parity of the UUID's hash */
    public static class_8685 method_52854(GameProfile profile) {
        // The game picks among more default skins than these two.
        boolean slim = (profile.id().hashCode() & 1) == 1;
        class_2960 texture = class_2960.method_60656(slim
                ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
        return new class_8685(new class_12079.class_10726(texture, texture),
                slim ? class_7920.field_41122 : class_7920.field_41123);
    }
}
