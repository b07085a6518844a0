// Stand-in for Minecraft's client.network.PlayerListEntry (class_640) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player's tab-list entry: its profile, game mode and skin. */
public class class_640 {
    private final GameProfile profile;
    private class_1934 gameMode;
    private final class_8685 skin;

    /** Host side: an entry for the profile; a null skin means the profile's default skin. */
    public class_640(GameProfile profile, class_1934 gameMode, class_8685 skin) {
        this.profile = profile;
        this.gameMode = gameMode;
        this.skin = skin;
    }

    /** getProfile */
    public GameProfile method_2966() {
        return profile;
    }

    /** getGameMode */
    public class_1934 method_2958() {
        return gameMode;
    }

    /** setGameMode */
    public void method_2963(class_1934 gameMode) {
        this.gameMode = gameMode;
    }

    /** getSkinTextures */
    public class_8685 method_52810() {
        return skin != null ? skin : class_1068.method_52854(profile);
    }
}
