// Stand-in for Minecraft's client.texture.PlayerSkinProvider (class_1071) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

/** Skins by player id; there is no skin server, so only the skins the host put here are found. */
public class class_1071 {
    public final Map<UUID, class_8685> skins = new HashMap<>();

    public CompletableFuture<Optional<class_8685>> method_52863(GameProfile profile) {
        // Answers at once, while the game fetches skins over the network.
        return CompletableFuture.completedFuture(Optional.ofNullable(skins.get(profile.id())));
    }
}
