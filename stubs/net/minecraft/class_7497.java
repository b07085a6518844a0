// Stand-in for Minecraft's util.ApiServices (class_7497) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** The game's online services; only the profile resolver ({@code comp_4624}) is reached by the mod. */
public record class_7497(class_7497.ProfileResolver comp_4624) {

    /** Looks up full profiles by id; offline, it knows the profiles the host put in it. */
    public static final class ProfileResolver {
        public final Map<UUID, GameProfile> profiles = new HashMap<>();

        public Optional<GameProfile> method_73290(UUID id) {
            return Optional.ofNullable(profiles.get(id));
        }
    }
}
