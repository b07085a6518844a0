/*
 * Loads an optional animation allowlist once, during class initialisation, and exposes the
 * filtered list of animations. If the resource is absent, the set is null and every non-null
 * animation is allowed. A malformed list makes class initialisation fail.
 */
package com.prirenex.deathanimation.client;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Optional public-release allowlist of animations; without it every animation is available. */
@Environment(EnvType.CLIENT)
public final class ReleaseProfile {
    private static final Set<String> PUBLIC_IDS = load();
    /**
     * This must come after PUBLIC_IDS, because allows reads the loaded set while this list is
     * built. The list keeps the enum's order and cannot be modified.
     */
    private static final List<DeathAnimationConfig.Animation> AVAILABLE =
            Arrays.stream(DeathAnimationConfig.Animation.values()).filter(ReleaseProfile::allows).toList();

    private ReleaseProfile() {}

    private static Set<String> load() {
        try (InputStream stream = ReleaseProfile.class.getResourceAsStream(
                "/assets/deathanimation/animations/public-release.json")) {
            // A missing resource gives null, meaning no restriction.
            if (stream == null) return null;
            String[] ids = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), String[].class);
            // Set.of rejects duplicate names, so the size check below counts distinct ids.
            Set<String> result = Set.of(ids);
            // The list must hold exactly 48 ids and must exclude NONE and SLIME_BOUNCE.
            if (result.size() != 48 || result.contains("NONE") || result.contains("SLIME_BOUNCE"))
                throw new IllegalStateException("Invalid public release allowlist");
            // valueOf throws for any name that is not an Animation constant.
            for (String id : result) DeathAnimationConfig.Animation.valueOf(id);
            return result;
        } catch (Exception error) {
            // Every failure, including the checks above, is wrapped and thrown from static
            // initialisation.
            throw new IllegalStateException("Could not load release profile", error);
        }
    }

    public static boolean isPublic() {
        return PUBLIC_IDS != null;
    }

    public static boolean allows(DeathAnimationConfig.Animation animation) {
        // NONE is always allowed even though the list may not contain it, and null is never
        // allowed.
        return animation != null && (PUBLIC_IDS == null
                || animation == DeathAnimationConfig.Animation.NONE
                || PUBLIC_IDS.contains(animation.name()));
    }

    public static List<DeathAnimationConfig.Animation> animations() {
        return AVAILABLE;
    }
}
