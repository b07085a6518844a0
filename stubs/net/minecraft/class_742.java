// Stand-in for Minecraft's client.network.AbstractClientPlayerEntity (class_742) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player on the client: its skin and game mode come from its tab-list entry when there is one. */
public class class_742 extends class_1657 {
    public class_742(class_638 level, GameProfile profile) {
        super(level, profile);
    }

    private class_640 listEntry() {
        class_310 client = class_310.method_1551();
        class_634 network = client == null ? null : client.method_1562();
        return network == null ? null : network.method_2871(method_5667());
    }

    /** getSkinTextures: the tab-list skin, or the default skin for the profile */
    public class_8685 method_52814() {
        class_640 entry = listEntry();
        return entry != null ? entry.method_52810() : class_1068.method_52854(method_7334());
    }

    @Override
    public boolean method_7325() {
        class_640 entry = listEntry();
        return entry != null && entry.method_2958() == class_1934.field_9219;
    }
}
