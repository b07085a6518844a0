// Stand-in for Minecraft's client.network.ClientPlayerEntity (class_746) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The client's own player. */
public class class_746 extends class_742 {
    public class_746(class_638 level, GameProfile profile) {
        super(level, profile);
    }
}
