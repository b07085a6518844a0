/*
 * Tracks one profile's skin and upgrades it when a real skin turns up. get checks its sources in
 * order: the live player while it is still referenced, then the tab-list entry, then a finished
 * background lookup. It starts a new lookup only while the skin is still a default one. remember
 * is the only place latest changes.
 */
package com.prirenex.deathanimation.client;

import com.mojang.authlib.GameProfile;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

// Keeps the best skin known for a player. While only a default skin is known it
// also asks the tab list entry and, at most once a minute, an asynchronous
// profile lookup for a real one.
@Environment(EnvType.CLIENT)
final class CapturedPlayerSkin {
    private final GameProfile profile;
    /**
     * Held weakly so a captured skin does not keep the player alive; it is null when built from a
     * profile, so get skips this source.
     */
    private final WeakReference<class_742> source;
    private class_8685 latest;
    private CompletableFuture<Optional<class_8685>> pending;
    /**
     * Zero until the first lookup finishes, then nanoTime plus one minute; no new lookup starts
     * before then.
     */
    private long retryAfter;

    CapturedPlayerSkin(class_742 player) {
        this(player.method_7334(), readSource(player), player);
    }

    CapturedPlayerSkin(GameProfile profile, class_8685 textures) {
        this(profile, textures, null);
    }

    private CapturedPlayerSkin(GameProfile profile, class_8685 textures, class_742 player) {
        this.profile = profile;
        source = new WeakReference<>(player);
        // Without textures, the profile's default skin is the starting value, so latest is never
        // null.
        latest = textures == null ? class_1068.method_52854(profile) : textures;
    }

    GameProfile profile() {
        return profile;
    }

    class_8685 get() {
        class_742 player = source.get();
        if (player != null) remember(readSource(player));
        class_310 client = class_310.method_1551();
        class_634 network = client.method_1562();
        class_640 entry = network == null ? null : network.method_2871(profile.id());
        if (isDefault(latest) && entry != null) {
            try {
                remember(entry.method_52810());
            } catch (RuntimeException ignored) {
                // Keep the current skin if the entry cannot supply one.
            }
        }
        if (!isDefault(latest)) return latest;
        if (pending != null && pending.isDone()) {
            pending.getNow(Optional.empty()).ifPresent(this::remember);
            // A finished lookup is cleared whether or not it found anything, and the next one
            // waits 60 s. Because the chain ends in exceptionally, getNow sees an empty result
            // here and never a thrown error.
            pending = null;
            retryAfter = System.nanoTime() + 60_000_000_000L;
        }
        if (isDefault(latest) && pending == null
            && (retryAfter == 0L || System.nanoTime() >= retryAfter)) {
            // Starts from the tab list's profile when there is one. If the first load gives
            // nothing or only a default skin, the profile is fetched again by id off this thread
            // and loaded once more.
            pending = CompletableFuture.completedFuture(entry == null ? profile : entry.method_2966())
                .thenCompose(client.method_1582()::method_52863)
                .thenCompose(result -> result.isPresent() && !isDefault(result.get())
                    ? CompletableFuture.completedFuture(result)
                    // Otherwise look the profile up again and load the skin from that.
                    : CompletableFuture.supplyAsync(() ->
                        client.method_73361().comp_4624().method_73290(profile.id()))
                        .thenCompose(updated -> updated.map(client.method_1582()::method_52863)
                            .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()))))
                .exceptionally(error -> Optional.empty());
        }
        return latest;
    }

    void remember(class_8685 textures) {
        // Null is ignored, and a default skin only replaces another default, so a real skin is
        // never downgraded.
        if (textures != null && (!isDefault(textures) || isDefault(latest))) {
            latest = textures;
        }
    }

    private static class_8685 readSource(class_742 player) {
        try {
            return player.method_52814();
        } catch (RuntimeException ignored) {
            return class_1068.method_52854(player.method_7334());
        }
    }

    static boolean isDefault(class_8685 skin) {
        // Null counts as default, so a missing skin is treated like a built-in one.
        if (skin == null) return true;
        class_2960 id = skin.comp_1626().comp_3627();
        String path = id.method_12832();
        return id.method_12836().equals("minecraft") && (
            path.startsWith("textures/entity/player/")
                || path.equals("textures/entity/steve.png")
                || path.equals("textures/entity/alex.png")
        );
    }
}
