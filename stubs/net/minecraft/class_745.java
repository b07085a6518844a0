// Stand-in for Minecraft's client.network.OtherClientPlayerEntity (class_745) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Another player seen by the client. */
public class class_745 extends class_742 {
    public class_745(class_638 level, GameProfile profile) {
        super(level, profile);
    }
}
