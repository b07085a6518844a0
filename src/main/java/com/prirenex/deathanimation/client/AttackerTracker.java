/*
 * Remembers, for each player victim, the last other player that hit them, so a death animation can
 * show the attacker's skin. observe fills the map from damage packets. The skinFor overloads and
 * applySkin read it. Entries count only within WINDOW level-time units of the hit. The map belongs
 * to one level (observed): changeLevel, observe and the entity-based skinFor clear it when they
 * see a different level, while the UUID-based readers just ignore it then.
 */
package com.prirenex.deathanimation.client;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1664;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8143;
import net.minecraft.class_8685;

/** Observes damage packets and remembers which player last hit each victim, for skin lookups. */
@Environment(EnvType.CLIENT)
public final class AttackerTracker {
	/**
	 * Maximum gap between the recorded hit time and the current level time for a hit to still
	 * count. Reads accept a gap of up to 200; pruning drops anything older.
	 */
	private static final long WINDOW = 200L;

	/**
	 * Snapshot taken at hit time, so the stored profile, skin and layers are still available if
	 * the attacker later leaves the player list.
	 */
	@Environment(EnvType.CLIENT)
	private record Hit(UUID attacker, GameProfile profile, class_8685 skin, byte layers, long time) {
	}

	/**
	 * Keyed by victim UUID; a newer hit on the same victim replaces the older one.
	 */
	private static final Map<UUID, Hit> HITS = new HashMap<>();
	private static class_638 observed;

	private AttackerTracker() {
	}

	public static void changeLevel(class_638 level) {
		if (observed != level) {
			HITS.clear();
			observed = level;
		}
	}

	public static void observe(class_8143 packet) {
		class_310 client = class_310.method_1551();
		class_638 level = client.field_1687;
		if (level != observed) {
			HITS.clear();
			observed = level;
		}
		if (level == null) return;

		// The victim and the fallback attacker are looked up from entity ids carried in the
		// packet.
		class_1297 victim = level.method_8469(packet.comp_1267());
		class_1282 source = packet.method_49071(level);
		// Fall back to the packet's source entity id when the damage source's attacker is not a player.
		class_1297 attacker = source.method_5529();
		if (!(attacker instanceof class_742)) attacker = level.method_8469(packet.comp_1269());
		// Records only hits where both sides are players, and ignores a player hitting themselves.
		if (victim instanceof class_742 target && attacker instanceof class_742 hitter
				&& !target.method_5667().equals(hitter.method_5667())) {
			HITS.put(target.method_5667(), new Hit(hitter.method_5667(),
					hitter.method_7334(), hitter.method_52814(), layerMask(hitter), level.method_75260()));
		}
		// Prunes expired entries on every packet, even when nothing was recorded.
		HITS.entrySet().removeIf(entry -> level.method_75260() - entry.getValue().time > WINDOW);
	}

	/**
	 * Preference order: a tracked hit still inside the window, then the attacker of the victim's
	 * damage source, then the victim's recorded attacker entity, and finally the victim's own
	 * skin.
	 */
	public static class_8685 skinFor(class_742 victim) {
		if (victim.method_73183() != observed) {
			HITS.clear();
			observed = (class_638) victim.method_73183();
		}
		Hit hit = HITS.get(victim.method_5667());
		if (hit != null && victim.method_73183().method_75260() - hit.time <= WINDOW) {
			class_634 connection = class_310.method_1551().method_1562();
			// Prefers the attacker's current player-list skin. The snapshot is used only when the
			// attacker is no longer listed or there is no connection.
			class_640 attacker = connection == null ? null : connection.method_2871(hit.attacker);
			return attacker == null ? hit.skin : attacker.method_52810();
		}
		class_1282 lastHit = victim.method_6081();
		if (lastHit != null && lastHit.method_5529() instanceof class_742 attacker) {
			return attacker.method_52814();
		}
		if (victim.method_6065() instanceof class_742 attacker) {
			return attacker.method_52814();
		}
		return victim.method_52814();
	}

	/** Skin of the victim's recent attacker, or the fallback when no recent hit is known. */
	public static class_8685 skinFor(UUID victim, class_8685 fallback) {
		// Unlike the entity overload, a level mismatch here does not reset the map; it just
		// returns the fallback.
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1687 != observed
        ) return fallback;
		Hit hit = HITS.get(victim);
		if (hit != null && client.field_1687.method_75260() - hit.time <= WINDOW) {
			class_634 connection = client.method_1562();
			class_640 attacker = connection == null ? null : connection.method_2871(hit.attacker);
			return attacker == null ? hit.skin : attacker.method_52810();
		}
		return fallback;
	}

	/** Applies the recent attacker's profile, skin and layers to the avatar, or the fallback skin. */
	public static void applySkin(UUID victim, DeathAvatar avatar, class_8685 fallback) {
		class_310 client = class_310.method_1551();
		// A level other than the observed one counts as no hit.
		Hit hit = client.field_1687 == observed ? HITS.get(victim) : null;
		if (hit == null || client.field_1687 == null
				|| client.field_1687.method_75260() - hit.time > WINDOW) {
			avatar.useSkin(fallback);
			return;
		}

		class_634 connection = client.method_1562();
		class_640 attacker = connection == null ? null : connection.method_2871(hit.attacker);
		// The profile comes from the live player list when possible, but the skin is always the
		// one captured at hit time.
		avatar.usePlayerSkin(attacker == null ? hit.profile : attacker.method_2966(), hit.skin);
		avatar.skinPartsMask(hit.layers);
	}

	/**
	 * ORs together the bit of every model part the player has enabled, so enabled parts with bits
	 * 1 and 2 give mask 3.
	 */
	private static byte layerMask(class_742 player) {
		int mask = 0;
		for (class_1664 part : class_1664.values()) {
			if (player.method_74091(part)) mask |= part.method_7430();
		}
		return (byte) mask;
	}
}
