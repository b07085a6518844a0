/*
 * Round-trips DeathAnimationConfig through save and load. Loading must clamp numeric settings into
 * range, rewrite legacy style ids, and drop unknown and duplicate ids. An unparseable file must
 * leave the defaults in place. None must stay alone in the enabled list, whether it is set through
 * setEnabled or a mixed list is saved and loaded.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigTest extends ModTest {
	@Test
	void savedSettingsComeBackWithLegacyIdsMigratedAndRangesKept() throws Exception {
		DeathAnimationConfig saved = new DeathAnimationConfig();
		saved.sounds = false;
		saved.deathVisibility = DeathVisibility.MY_KILLS;
		saved.durationSeconds = 600;
		saved.maxPersistentEffects = 0;
		saved.animationSpeed = 9F;
		// Five entries should load as three, in order: TNT_V1 becomes RAGDOLL, the castle id
		// becomes its player-deflate id, the second GHOST goes as a duplicate and NO_SUCH_STYLE as
		// unknown.
		saved.enabledAnimations = List.of("TNT_V1", "FULL_1338_INFLATABLE_CASTLE_DEFLATE", "GHOST", "GHOST", "NO_SUCH_STYLE");
		saved.favourites = List.of("TNT_V2", "NO_SUCH_STYLE");
		saved.save();
		DeathAnimationConfig loaded = DeathAnimationConfig.load();
		assertFalse(loaded.sounds);
		assertEquals(DeathVisibility.MY_KILLS, loaded.deathVisibility);
		// Load clamps these values: 600 seconds becomes 60, zero effects becomes 1 and a 9x speed
		// becomes 2x.
		assertEquals(60, loaded.durationSeconds);
		assertEquals(1, loaded.maxPersistentEffects);
		assertEquals(2F, loaded.animationSpeed);
		assertEquals(List.of("RAGDOLL", "FULL_1338_PLAYER_DEFLATE", "GHOST"), loaded.enabledAnimations);
		assertEquals(List.of("RAGDOLL"), loaded.favourites);
		// GOLD is added after the migrated RAGDOLL, so a toggle appends to the end of the list.
		loaded.toggleFavourite(DeathAnimationConfig.Animation.GOLD);
		assertEquals(List.of("RAGDOLL", "GOLD"), DeathAnimationConfig.load().favourites, "a favourite is saved at once");
	}

	@Test
	void aFreshInstallPlaysAStyleAndAnUnreadableFileKeepsTheDefaults() throws Exception {
		// Corrupt JSON must not make load throw; the defaults have the mod on and at least one
		// style enabled.
		Files.writeString(DeathAnimationConfig.file(), "{ not json");
		DeathAnimationConfig loaded = DeathAnimationConfig.load();
		assertTrue(loaded.enabled);
		assertFalse(loaded.enabledAnimations.isEmpty());
	}

	@Test
	void noneStaysExclusive() {
		DeathAnimationConfig config = new DeathAnimationConfig();
		config.setEnabled(DeathAnimationConfig.Animation.GHOST, true);
		// Turning None on clears GHOST, and turning GOLD on afterwards removes None.
		config.setEnabled(DeathAnimationConfig.Animation.NONE, true);
		assertEquals(List.of("NONE"), config.enabledAnimations);
		config.setEnabled(DeathAnimationConfig.Animation.GOLD, true);
		assertEquals(List.of("GOLD"), config.enabledAnimations);
		// Setting the field directly skips setEnabled's exclusivity, so only the load below can
		// reduce the list to NONE.
		config.enabledAnimations = List.of("NONE", "GHOST");
		config.save();
		assertEquals(List.of("NONE"), DeathAnimationConfig.load().enabledAnimations);
	}
}
