/*
 * Keeps the latest movement and equipment sample for each player UUID, so a death animation can
 * use the velocity and gear from just before death instead of the values at that moment. record
 * updates a player's sample and prunes stale ones; atDeath and equipmentAtDeath read it within
 * tick-age limits; clear and forget drop entries.
 */
package com.prirenex.deathanimation.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class MotionHistory {
	@Environment(EnvType.CLIENT)
	private record Sample(class_243 position, class_243 velocity, long movingAt, long seenAt, Map<class_1304, class_1799> gear) {}

	private static final Map<UUID, Sample> SAMPLES = new HashMap<>();

	static void clear() {
		SAMPLES.clear();
	}

	static void forget(UUID player) {
		SAMPLES.remove(player);
	}

	static void record(class_742 player) {
		long now = player.method_73183().method_75260();
		Sample previous = SAMPLES.get(player.method_5667());
		// Delta is the position change since the previous sample. When the position barely moved
		// but the reported velocity did not, that velocity is used instead.
		class_243 delta = previous == null ? player.method_18798() : player.method_73189().method_1020(previous.position);
		if (delta.method_1027() < 1.0E-4 && player.method_18798().method_1027() > 1.0E-4) delta = player.method_18798();
		boolean moving = delta.method_1027() > 1.0E-4;
		// The previous gear map is reused and changed in place; only slots whose stack differs are
		// copied.
		Map<class_1304, class_1799> gear = previous == null ? new EnumMap<>(class_1304.class) : previous.gear;
		for (class_1304 slot : class_1304.values()) {
			class_1799 current = player.method_6118(slot);
			if (!class_1799.method_7973(gear.getOrDefault(slot, class_1799.field_8037), current)) gear.put(slot, current.method_7972());
		}
		// When the player is not moving, the last moving velocity and its tick are kept, so a
		// brief stop before death still yields the earlier motion.
		SAMPLES.put(player.method_5667(), new Sample(player.method_73189(), moving ? delta : previous == null ? class_243.field_1353 : previous.velocity, moving ? now : previous == null ? now : previous.movingAt, now, gear));
		// Above 256 entries, any player not seen for more than 40 ticks is dropped.
		if (SAMPLES.size() > 256) SAMPLES.entrySet().removeIf(entry -> now - entry.getValue().seenAt > 40L);
	}

	static class_243 atDeath(class_742 player, class_243 current) {
		if (player instanceof PlayerDeathSnapshot.FrozenPlayer) return player.method_18798();
		Sample previous = SAMPLES.get(player.method_5667());
		// The recorded velocity is used only if the player moved within the last 5 ticks.
		return previous != null && player.method_73183().method_75260() - previous.movingAt <= 5L ? previous.velocity : current;
	}

	/**
	 * The gear a player was wearing when they died: the last recorded sample while it is at most
	 * three ticks old, otherwise the current slot.
	 */
	static class_1799 equipmentAtDeath(class_742 player, class_1304 slot) {
		// Frozen snapshot players already hold their gear from the moment of death.
		if (player instanceof PlayerDeathSnapshot.FrozenPlayer) return player.method_6118(slot);
		Sample previous = SAMPLES.get(player.method_5667());
		return previous != null && player.method_73183().method_75260() - previous.seenAt <= 3L
			? previous.gear.getOrDefault(slot, class_1799.field_8037) : player.method_6118(slot);
	}
}
