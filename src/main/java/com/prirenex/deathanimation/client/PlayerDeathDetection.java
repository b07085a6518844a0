/*
 * Turns client-side observations of players into death evidence and, when a DeathEvidenceTracker
 * decision is accepted, starts a death animation from a saved snapshot. Entity load and unload,
 * the per-tick scan, packet hooks and chat or system text all lead into observe or resolve. These
 * map entity ids and UUIDs to Observed state and pass damage, status, game-mode, message and
 * removal events to the shared EVIDENCE tracker, stamped with the current tick. The tracker calls
 * decision back with its verdict. All state is static and is wiped by reset on disconnect, or when
 * context() sees a changed world or connection object.
 */
package com.prirenex.deathanimation.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1511;
import net.minecraft.class_1657;
import net.minecraft.class_1934;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2588;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8143;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Collects player packet and state evidence and plays a death animation for accepted deaths. */
@Environment(EnvType.CLIENT)
public final class PlayerDeathDetection {
	/**
	 * Output here is gated by debug(), except for scene-creation failures in decision, which are
	 * always logged as errors.
	 */
	private static final Logger LOG = LoggerFactory.getLogger("deathanimation/death-detection");

	/**
	 * Per-UUID record of the latest entity object (source), its last snapshot and its game modes;
	 * observe treats a new source object under the same UUID as a new incarnation.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Observed {
		class_742 source;
		PlayerDeathSnapshot snapshot;
		class_1934 mode, previousMode;
		PlayerDeathSnapshot beforeSpectator;
		long seen;
		/**
		 * NaN until the first observation of this source, so the first health reading can never
		 * count as a drop.
		 */
		float lastHealth = Float.NaN;
		/**
		 * Cleared by tick when seen falls behind the counter, or by removed; absent entries are
		 * pruned after RETENTION ticks.
		 */
		boolean present = true;

		Observed(class_742 source) {
			this.source = source;
		}
	}

	/**
	 * Insertion order gives namedMessage and knownName a stable iteration order.
	 */
	private static final Map<UUID, Observed> PLAYERS = new LinkedHashMap<>();

	/**
	 * incarnation holds the entity object seen under this id; ambiguousUntil is a tick before
	 * which resolve refuses the cached entry for an unloaded entity.
	 */
	@Environment(EnvType.CLIENT)
	private record EntityIdentity(UUID uuid, Object incarnation, long seen, long ambiguousUntil) {
	}

	/**
	 * Keyed by numeric entity id so packets that carry only an id can be mapped back to a UUID;
	 * observe caps it at 2048 entries.
	 */
	private static final Map<Integer, EntityIdentity> ENTITY_IDS = new HashMap<>();
	/**
	 * Every verdict from the tracker is delivered to decision.
	 */
	private static final DeathEvidenceTracker<PlayerDeathSnapshot> EVIDENCE = new DeathEvidenceTracker<>(PlayerDeathDetection::decision);
	private static class_638 level;
	private static Object connection;
	/**
	 * Counts calls to tick since the last reset; every window and retention check in this class is
	 * measured in it.
	 */
	private static long tick;
	private static UUID attackTarget;
	private static class_243 blastIntent;
	/**
	 * Starting far below zero makes correlateIntent's 20-tick window fail until a real intent is
	 * recorded; at tick 5, for example, the gap is 10005.
	 */
	private static long intentAt = -10_000L;
	/**
	 * Case-insensitive and dot-all; for "Match Results: Winner: Ab_1 Loser: Cd_2" group 1 is Ab_1
	 * and group 2 is Cd_2, each name limited to 1 to 16 letters, digits or underscores.
	 */
	private static final Pattern SUMMARY = Pattern.compile("(?is)^\\W*Match Results:\\s*\\W*Winner:\\s*([A-Za-z0-9_]{1,16})\\s*\\W*Loser:\\s*([A-Za-z0-9_]{1,16})(?=\\W|$).*$");

	private PlayerDeathDetection() {
	}

	/**
	 * Each interaction handler returns field_5811 in every case and otherwise only records an
	 * intent for the local field_1724 player.
	 */
	static void register() {
		ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> observe(entity));
		ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> removed(entity));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
		// Only one intent is held at a time: targeting a class_742 clears any blast position, and
		// a class_1511 target goes through localBlast, which clears attackTarget.
		AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
			if (player == class_310.method_1551().field_1724 && context()) {
				if (target instanceof class_1511) {
					localBlast(target.method_73189());
				} else if (target instanceof class_742) {
					attackTarget = target.method_5667();
					blastIntent = null;
					intentAt = tick;
				}
			}
			return class_1269.field_5811;
		});
		// Using a field_23152 block or any class_2244 block records the block position, converted
		// by method_24953, as a blast intent.
		UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
			if (player == class_310.method_1551().field_1724 && context()) {
				class_2680 block = world.method_8320(hit.method_17777());
				if (block.method_27852(class_2246.field_23152) || block.method_26204() instanceof class_2244) {
					localBlast(class_243.method_24953(hit.method_17777()));
				}
			}
			return class_1269.field_5811;
		});
	}

	/**
	 * Sets intentAt back to the same sentinel as its initializer, so no stale intent survives into
	 * a new world.
	 */
	private static void reset() {
		EVIDENCE.clear();
		PLAYERS.clear();
		ENTITY_IDS.clear();
		level = null;
		connection = null;
		tick = 0;
		attackTarget = null;
		blastIntent = null;
		intentAt = -10_000;
	}

	/**
	 * Ignored when context() fails; otherwise replaces any attack target with this position and
	 * stamps it with the current tick.
	 */
	static void localBlast(class_243 position) {
		if (context()) {
			attackTarget = null;
			blastIntent = position;
			intentAt = tick;
		}
	}

	/**
	 * Returns false when method_18854 is false or there is no world. A changed world or connection
	 * object triggers reset first, so evidence and entity-id mappings never carry across worlds or
	 * sessions.
	 */
	private static boolean context() {
		class_310 client = class_310.method_1551();
		if (!client.method_18854() || client.field_1687 == null) {
			return false;
		}
		if (level != client.field_1687 || connection != client.method_1562()) {
			reset();
			level = client.field_1687;
			connection = client.method_1562();
		}
		return true;
	}

	/**
	 * A null world resets everything. Otherwise the counter advances, every non-DeathAvatar player
	 * is observed, players not seen this tick are reported removed, the tracker advances, and
	 * stale entries are pruned.
	 */
	static void tick(class_638 world) {
		if (world == null) {
			reset();
			return;
		}
		if (!context()) {
			return;
		}
		tick++;
		// Iterates over a copy of the world's player list; motion is recorded only while both
		// method_29504 and method_7325 are false.
		for (class_742 player : java.util.List.copyOf(world.method_18456())) {
			if (player instanceof DeathAvatar) {
				continue;
			}
			if (!player.method_29504() && !player.method_7325()) {
				MotionHistory.record(player);
			}
			observe(player);
		}
		// Runs after the scan, so any present entry whose seen is below the new tick was missing
		// from the list this tick; clearing present makes the removal report happen once.
		for (Map.Entry<UUID, Observed> entry : PLAYERS.entrySet()) {
			Observed p = entry.getValue();
			if (p.present && p.seen < tick) {
				p.present = false;
				EVIDENCE.removed(entry.getKey(), tick);
			}
		}
		EVIDENCE.advance(tick);
		// Entity ids expire RETENTION ticks after they were last seen, while PLAYERS entries
		// expire only once they are also absent.
		ENTITY_IDS.entrySet().removeIf(e -> tick - e.getValue().seen > DeathEvidenceTracker.RETENTION);
		PLAYERS.entrySet().removeIf(e -> !e.getValue().present && tick - e.getValue().seen > DeathEvidenceTracker.RETENTION);
	}

	/**
	 * Refreshes one player's Observed state and snapshot, reports liveness, teleports, health
	 * drops and initial spectator status, and records its entity id; DeathAvatar entities, other
	 * worlds and a failed context are ignored.
	 */
	public static void observe(class_1297 entity) {
		if (!(entity instanceof class_742 player) || player instanceof DeathAvatar || !context() || player.method_73183() != level) {
			return;
		}
		// When the map is full, evicts a non-local entry, preferring absent ones and then the
		// lowest seen tick, and drops that entry's evidence too.
		if (!PLAYERS.containsKey(player.method_5667()) && PLAYERS.size() >= DeathEvidenceTracker.MAX_PLAYERS) {
			class_746 local = class_310.method_1551().field_1724;
			Map.Entry<UUID, Observed> oldest = PLAYERS.entrySet().stream()
				.filter(e -> local == null || !e.getKey().equals(local.method_5667()))
				.min(java.util.Comparator.<Map.Entry<UUID, Observed>>comparingInt(e -> e.getValue().present ? 1 : 0)
					.thenComparingLong(e -> e.getValue().seen))
				.orElseThrow();
			PLAYERS.remove(oldest.getKey());
			EVIDENCE.forget(oldest.getKey());
		}
		Observed state = PLAYERS.computeIfAbsent(player.method_5667(), ignored -> new Observed(player));
		// Health is only compared within the same entity object; a new incarnation starts from
		// NaN.
		float oldHealth = state.source == player ? state.lastHealth : Float.NaN;
		PlayerDeathSnapshot previous = state.snapshot;
		// A different object under a known UUID discards the previous snapshot, the saved
		// pre-spectator snapshot, the mode and the motion history, so nothing from the old entity
		// carries over.
		if (state.source != player) {
			previous = null;
			state.beforeSpectator = null;
			state.mode = null;
			MotionHistory.forget(player.method_5667());
		}
		// The mode comes from the connection's player-list entry, but for the local player
		// field_1761's own mode overrides it. It only seeds state.mode when none is known;
		// otherwise the mode changes only in gameMode or on a new incarnation.
		class_640 info = class_310.method_1551().method_1562().method_2871(player.method_5667());
		class_1934 actual = info == null ? null : info.method_2958();
		if (player == class_310.method_1551().field_1724 && class_310.method_1551().field_1761 != null) {
			actual = class_310.method_1551().field_1761.method_2920();
		}
		if (state.mode == null) {
			state.mode = actual;
		}
		// While in field_9219 with a saved beforeSpectator snapshot, that frozen snapshot is
		// reused instead of capturing the current entity.
		PlayerDeathSnapshot snapshot = state.mode == class_1934.field_9219 && state.beforeSpectator != null
			? state.beforeSpectator
			: PlayerDeathSnapshot.capture(player, previous);
		// Non-finite positions are dropped before any state changes, so seen is not refreshed for
		// that call.
		if (!PlayerDeathSnapshot.finite(snapshot.position())) {
			return;
		}
		// A method_1025 value above 256.0 between the last and new snapshot positions is reported
		// as a teleport; with no previous snapshot there is no teleport.
		boolean teleported = previous != null && previous.position().method_1025(snapshot.position()) > 256.0;
		state.source = player;
		state.snapshot = snapshot;
		state.seen = tick;
		state.present = true;
		EVIDENCE.observe(player.method_5667(), player, !player.method_29504(), teleported, snapshot, tick);
		state.lastHealth = player.method_6032();
		// A drop in health since the last observation counts as damage and may be credited to the
		// local player's recent intent.
		if (Float.isFinite(oldHealth) && state.lastHealth < oldHealth) {
			EVIDENCE.damage(player.method_5667(), player, tick);
			correlateIntent(player.method_5667(), player);
		}
		// A first sighting already in field_9219 saves the snapshot and reports spectator status,
		// with the previous-mode flag false.
		if (previous == null && state.mode == class_1934.field_9219) {
			state.beforeSpectator = snapshot;
			EVIDENCE.spectator(player.method_5667(), player, true, false, tick);
		}
		EntityIdentity oldId = ENTITY_IDS.get(player.method_5628());
		long ambiguousUntil = oldId == null ? 0L : oldId.ambiguousUntil;
		// An entity id taken over by another player is not trusted for a while.
		if (oldId != null && !oldId.uuid.equals(player.method_5667())) {
			// Example: the old holder was last seen at tick 500, so ambiguousUntil becomes 600,
			// and the larger of this and any earlier deadline is kept.
			ambiguousUntil = Math.max(ambiguousUntil, oldId.seen + 100L);
		}
		ENTITY_IDS.put(player.method_5628(), new EntityIdentity(player.method_5667(), player, tick, ambiguousUntil));
		// Beyond 2048 ids, the entry with the smallest seen tick is removed, one entry per call.
		if (ENTITY_IDS.size() > 2048) {
			Map.Entry<Integer, EntityIdentity> oldest = ENTITY_IDS.entrySet().stream()
				.min(java.util.Comparator.comparingLong(e -> e.getValue().seen)).orElseThrow();
			ENTITY_IDS.remove(oldest.getKey());
		}
	}

	/**
	 * Applies a game-mode change for a UUID. The entity is observed first so that the snapshot
	 * saved as beforeSpectator is current; null or unchanged modes are ignored.
	 */
	public static void gameMode(UUID uuid, class_1934 mode) {
		if (mode == null || !context()) {
			return;
		}
		class_1657 entity = level.method_18470(uuid);
		if (entity instanceof class_742 player) {
			observe(player);
		}
		Observed state = PLAYERS.get(uuid);
		if (state == null) {
			return;
		}
		if (state.mode == mode) {
			return;
		}
		class_1934 previous = state.mode;
		state.previousMode = previous;
		// Entering field_9219 freezes the latest snapshot. Any other mode clears the frozen one,
		// but only after the tracker has been told, with a flag saying whether the mode left was
		// field_9215 or field_9216.
		if (mode == class_1934.field_9219) {
			state.beforeSpectator = state.snapshot;
		}
		state.mode = mode;
		EVIDENCE.spectator(uuid, state.source, mode == class_1934.field_9219, previous == class_1934.field_9215 || previous == class_1934.field_9216, tick);
		if (mode != class_1934.field_9219) {
			state.beforeSpectator = null;
		}
		if (debug()) {
			LOG.info("gamemode uuid={} name={} previous={} new={} tick={} lastObservedHealth={} snapshotPreserved={} evidence={}",
				uuid, state.snapshot == null ? "unknown" : state.snapshot.name(), previous, mode, tick,
				state.snapshot == null ? "unknown" : state.snapshot.observedHealth(), state.beforeSpectator != null,
				EVIDENCE.context(uuid, tick));
		}
	}

	public static void localGameMode(class_1934 mode) {
		class_746 player = class_310.method_1551().field_1724;
		if (player != null) {
			gameMode(player.method_5667(), mode);
		}
	}

	/**
	 * Enabled by the config flag or by the deathanimation.deathDebug system property.
	 */
	private static boolean debug() {
		return DeathAnimationConfig.INSTANCE.deathDetectionDebug || Boolean.getBoolean("deathanimation.deathDebug");
	}

	/**
	 * Marks a real playback scene as rendered once; GUI and preview scenes and repeated calls are
	 * skipped.
	 */
	public static void renderReached(DeathScene scene) {
		if (scene.gui || scene.preview || scene.playbackRenderObserved) {
			return;
		}
		scene.playbackRenderObserved = true;
		if (debug()) {
			LOG.info("worldRenderReached=true uuid={} avatar={} animation={}", scene.sourceUuid, scene.avatar.method_5628(), scene.animation);
		}
	}

	/**
	 * A loaded entity is re-observed and its fresh mapping returned, or null if it is not a
	 * class_742 or is a DeathAvatar. An unloaded id falls back to the cached identity, accepted
	 * only within RETENTION ticks of its last sighting and not before ambiguousUntil.
	 */
	private static EntityIdentity resolve(int entityId) {
		if (!context()) {
			return null;
		}
		class_1297 entity = level.method_8469(entityId);
		if (entity != null) {
			if (!(entity instanceof class_742 player) || player instanceof DeathAvatar) {
				return null;
			}
			observe(player);
			return ENTITY_IDS.get(entityId);
		}
		EntityIdentity identity = ENTITY_IDS.get(entityId);
		return identity != null && tick - identity.seen <= DeathEvidenceTracker.RETENTION && tick >= identity.ambiguousUntil ? identity : null;
	}

	/**
	 * Records damage for an id-only packet and lets the local player's recent attack or blast
	 * intent claim it.
	 */
	public static void damaged(int entityId) {
		EntityIdentity id = resolve(entityId);
		if (id != null) {
			EVIDENCE.damage(id.uuid, id.incarnation, tick);
			correlateIntent(id.uuid, id.incarnation);
			packet(id.uuid, "hurt_animation");
		}
	}

	/**
	 * The source entity is taken from method_49071(level).method_5529(), or else looked up by the
	 * entity id comp_1269.
	 */
	public static void damaged(class_8143 packet) {
		EntityIdentity id = resolve(packet.comp_1267());
		if (id == null) {
			return;
		}
		EVIDENCE.damage(id.uuid, id.incarnation, tick);
		class_1297 source = packet.method_49071(level).method_5529();
		if (!(source instanceof class_742)) {
			source = level.method_8469(packet.comp_1269());
		}
		// A class_742 source is recorded as the damage source and, if tracked, as in combat with
		// the victim; local intent is then not consulted.
		if (source instanceof class_742 attacker) {
			EVIDENCE.damageSource(id.uuid, id.incarnation, attacker.method_5667(), tick);
			Observed attackerState = PLAYERS.get(attacker.method_5667());
			if (attackerState != null) {
				EVIDENCE.combat(attacker.method_5667(), attackerState.source, id.uuid, tick);
			}
		} else {
			// With no player source, the damage is recorded as sourceless and may be credited to
			// the local player's intent.
			EVIDENCE.damageSource(id.uuid, id.incarnation, null, tick);
			correlateIntent(id.uuid, id.incarnation);
		}
		packet(id.uuid, "damage_event_" + packet.comp_1268());
	}

	/**
	 * Credits the local player as attacker when the victim is someone else, is tracked, and the
	 * intent is at most 20 ticks old; an intent at 100 still counts at 120 but not at 121. The
	 * victim must be the attack target or be within a method_1025 value of 144.0 of the blast
	 * position.
	 */
	private static void correlateIntent(UUID victim, Object token) {
		class_746 local = class_310.method_1551().field_1724;
		Observed state = PLAYERS.get(victim);
		if (local == null || local.method_5667().equals(victim) || state == null || tick - intentAt > 20) {
			return;
		}
		if (victim.equals(attackTarget) || blastIntent != null && blastIntent.method_1025(state.snapshot.position()) <= 144.0) {
			EVIDENCE.combat(victim, token, local.method_5667(), tick);
		}
	}

	/**
	 * Only statuses 3 and 35 are handled: 35 goes to totem and 3 becomes a DEATH_STATUS signal,
	 * both after id resolution.
	 */
	public static void status(int entityId, byte status) {
		if (status != 3 && status != 35) {
			return;
		}
		EntityIdentity id = resolve(entityId);
		if (id == null) {
			return;
		}
		packet(id.uuid, "entity_status_" + status);
		if (status == 35) {
			EVIDENCE.totem(id.uuid, id.incarnation, tick);
		} else {
			EVIDENCE.signal(id.uuid, id.incarnation, DeathEvidenceTracker.Signal.DEATH_STATUS, tick);
		}
	}

	/**
	 * Handles the local player's health value. The player is observed first; then a value below
	 * the entity's current method_6032 counts as damage, and a finite value of zero or less counts
	 * as HEALTH_ZERO. NaN and infinities are only logged.
	 */
	public static void health(float health) {
		if (!context()) {
			return;
		}
		class_746 player = class_310.method_1551().field_1724;
		observe(player);
		if (player != null) {
			packet(player.method_5667(), "health_" + health);
		}
		if (player != null && Float.isFinite(health) && health < player.method_6032()) {
			EVIDENCE.damage(player.method_5667(), player, tick);
		}
		if (player != null && Float.isFinite(health) && health <= 0.0F) {
			EVIDENCE.signal(player.method_5667(), DeathEvidenceTracker.Signal.HEALTH_ZERO, tick);
		}
	}

	/**
	 * Resolves the id like the other packet handlers and raises a COMBAT_KILL signal.
	 */
	public static void combatKill(int playerId) {
		if (!context()) {
			return;
		}
		EntityIdentity id = resolve(playerId);
		if (id != null) {
			packet(id.uuid, "combat_kill");
			EVIDENCE.signal(id.uuid, id.incarnation, DeathEvidenceTracker.Signal.COMBAT_KILL, tick);
		}
	}

	private static void packet(UUID id, String kind) {
		if (debug()) {
			LOG.info("packet={} uuid={} tick={} evidence={}", kind, id, tick, EVIDENCE.context(id, tick));
		}
	}

	/**
	 * Removal of the tracked object records its final state through observe; a stale incarnation
	 * only adds ENTITY_DEAD, and only when method_29504 is true.
	 */
	public static void removed(class_1297 entity) {
		if (!(entity instanceof class_742 player) || player instanceof DeathAvatar || !context() || player.method_73183() != level) {
			return;
		}
		Observed state = PLAYERS.get(player.method_5667());
		if (state == null || state.source == player) {
			observe(player);
		} else if (player.method_29504()) {
			EVIDENCE.signal(player.method_5667(), player, DeathEvidenceTracker.Signal.ENTITY_DEAD, tick);
		}
		EVIDENCE.removed(player.method_5667(), player, tick);
		state = PLAYERS.get(player.method_5667());
		// Only the currently tracked object marks the UUID absent, so unloading an old incarnation
		// leaves the newer one present.
		if (state != null && state.source == player) {
			state.present = false;
		}
	}

	/**
	 * Only same-dimension respawns of the local player are reported; the player is observed first
	 * so the snapshot is current.
	 */
	public static void respawn(boolean sameDimension) {
		if (!sameDimension || !context()) {
			return;
		}
		class_746 player = class_310.method_1551().field_1724;
		observe(player);
		if (player != null) {
			EVIDENCE.respawn(player.method_5667(), tick);
		}
	}

	/**
	 * matchText runs on every message first. Translations keyed "death." are then handled by
	 * identity, and everything else by ServerDeathMessages text parsing.
	 */
	public static void systemMessage(class_2561 message) {
		if (!context()) {
			return;
		}
		matchText(message, "system_chat");
		if (message.method_10851() instanceof class_2588 translated && translated.method_11022().startsWith("death.") && translated.method_11023().length > 0) {
			Object victim = translated.method_11023()[0];
			if (victim instanceof class_2561 component) {
				java.util.HashSet<class_2568.class_5248> identities = new java.util.HashSet<>();
				collectIdentity(component, identities, 0);
				// Hover identities decide alone: exactly one field_6097 identity yields evidence,
				// while several identities or another type return with nothing and no fallback to
				// the name.
				if (!identities.isEmpty()) {
					class_2568.class_5248 identity = identities.iterator().next();
					if (identities.size() == 1 && identity.field_24351 == class_1299.field_6097) {
						EVIDENCE.message(identity.field_24352, true, translatedKiller(translated), tick);
					}
					return;
				}
			}
			// Without hover identities, the victim's plain text is matched against known names.
			String name = victim instanceof class_2561 victimComponent ? victimComponent.getString() : victim instanceof String victimText ? victimText : null;
			if (name != null) {
				namedMessage(name, true, translatedKiller(translated));
			}
			return;
		}
		// Plain text continues only when parsing matched and each named party resolves through
		// knownName; otherwise result holds the rejection reason.
		String original = message.getString();
		ServerDeathMessages.Parsed parsed = ServerDeathMessages.parse(original, ServerDeathMessages.Channel.SERVER_SYSTEM);
		ServerDeathMessages.Match match = parsed.match();
		UUID victim = match == null ? null : knownName(match.victim());
		UUID killer = match == null || match.killer() == null ? null : knownName(match.killer());
		String result = match == null ? parsed.reason()
			: victim == null ? "unresolved_or_ambiguous_victim"
			: match.killer() != null && killer == null ? "unresolved_or_ambiguous_killer" : "correlating";
		if (debug()) {
			LOG.info("deathNoticeInput channel=system_chat original={} normalized={} matched={} format={} victim={} killer={} victimUuid={} killerUuid={} result={} tick={}",
				logText(original), logText(parsed.normalized()), match != null, match == null ? null : match.format(),
				match == null ? null : match.victim(), match == null ? null : match.killer(), victim, killer,
				result, tick);
		}
		if (!result.equals("correlating")) {
			return;
		}
		// A notice naming a killer goes through serverDeathNotice; one without a killer is
		// recorded as an unstructured message.
		if (match.killer() != null) {
			EVIDENCE.serverDeathNotice(victim, killer, tick);
		} else {
			EVIDENCE.message(victim, false, tick);
		}
		if (debug()) {
			LOG.info("deathNoticeCorrelating uuid={} killer={} evidence={} requirements=recent_damage,matching_killer_if_named,death_transition",
				victim, killer, EVIDENCE.context(victim, tick));
		}
	}

	/**
	 * Escapes CR and LF and caps the text at 1024 characters, so each message stays on one log
	 * line.
	 */
	private static String logText(String text) {
		String clean = text.replace("\r", "\\r").replace("\n", "\\n");
		return clean.substring(0, Math.min(1024, clean.length()));
	}

	/**
	 * Scans chat or system text for a result summary and for tracker notices, both attributed to
	 * the local player; nothing happens if neither matches.
	 */
	public static void matchText(class_2561 message, String channel) {
		if (!context()) {
			return;
		}
		class_746 local = class_310.method_1551().field_1724;
		if (local == null) {
			return;
		}
		// Strips § formatting codes and turns literal backslash-n sequences into newlines before
		// matching.
		String text = message.getString().replaceAll("§[0-9a-fk-orA-FK-OR]", "").replace("\\n", "\n").trim();
		DeathEvidenceTracker.Notice notice = DeathEvidenceTracker.notice(text);
		Matcher summary = SUMMARY.matcher(text);
		// System chat is logged only when something matched, which avoids a log line for every
		// ordinary message.
		if (debug() && (!channel.equals("system_chat") || notice != DeathEvidenceTracker.Notice.NONE || summary.matches())) {
			LOG.info("resultInput channel={} notice={} text={} tick={}", channel, notice,
				text.replaceAll("\\s+", " ").substring(0, Math.min(240, text.replaceAll("\\s+", " ").length())), tick);
		}
		if (summary.matches()) {
			UUID won = knownName(summary.group(1));
			UUID lost = knownName(summary.group(2));
			// Unresolved names, or a winner equal to the loser, reject the summary.
			if (won == null || lost == null || won.equals(lost)) {
				if (debug()) {
					LOG.info("resultRejected channel={} reason=unresolved_or_ambiguous_summary_victim", channel);
				}
			} else {
				EVIDENCE.summary(local.method_5667(), won, lost, tick);
				if (debug()) {
					LOG.info("victimIdentified channel={} winner={} victim={} evidence={}", channel, won, lost, EVIDENCE.context(lost, tick));
				}
			}
		}
		if (notice != DeathEvidenceTracker.Notice.NONE) {
			// START and ABORT notices drop any pending attack or blast intent.
			if (notice == DeathEvidenceTracker.Notice.START || notice == DeathEvidenceTracker.Notice.ABORT) {
				attackTarget = null;
				blastIntent = null;
				intentAt = -10_000;
			}
			EVIDENCE.notice(local.method_5667(), notice, tick);
			if (debug()) {
				LOG.info("resultCorrelating channel={} local={} notice={} requirements=recent_damage,victim_identity,transition windowTicks={} evidence={}",
					channel, local.method_5667(), notice, DeathEvidenceTracker.MATCH_WINDOW, EVIDENCE.context(local.method_5667(), tick));
			}
		}
	}

	/**
	 * Each listed UUID is reported to the tracker as disconnected.
	 */
	public static void playerInfoRemoved(java.util.List<UUID> players) {
		if (!context()) {
			return;
		}
		for (UUID id : players) {
			EVIDENCE.disconnected(id, tick);
			packet(id, "player_info_removed");
		}
	}

	/**
	 * Builds candidates from tracked snapshots seen within RETENTION ticks plus every entry in the
	 * connection's player list, then leaves matching to ServerDeathMessages.resolve. A UUID can
	 * appear in both sources.
	 */
	private static UUID knownName(String name) {
		java.util.ArrayList<ServerDeathMessages.Identity> identities = new java.util.ArrayList<>();
		for (Map.Entry<UUID, Observed> entry : PLAYERS.entrySet()) {
			PlayerDeathSnapshot snapshot = entry.getValue().snapshot;
			if (snapshot != null && tick - entry.getValue().seen <= DeathEvidenceTracker.RETENTION) {
				identities.add(new ServerDeathMessages.Identity(entry.getKey(), snapshot.profile().name()));
			}
		}
		class_634 clientConnection = class_310.method_1551().method_1562();
		if (clientConnection != null) {
			for (class_640 info : clientConnection.method_2880()) {
				identities.add(new ServerDeathMessages.Identity(info.method_2966().id(), info.method_2966().name()));
			}
		}
		return ServerDeathMessages.resolve(name, identities);
	}

	/**
	 * Walks a component and its siblings, collecting hover entity identities. Recursion stops past
	 * depth 16 or once more than one identity is found, since callers treat more than one as no
	 * single identity.
	 */
	private static void collectIdentity(class_2561 component, java.util.Set<class_2568.class_5248> identities, int depth) {
		if (depth > 16 || identities.size() > 1) {
			return;
		}
		if (component.method_10866().method_10969() instanceof class_2568.class_10611 entity) {
			identities.add(entity.comp_3508());
		}
		for (class_2561 sibling : component.method_10855()) {
			collectIdentity(sibling, identities, depth + 1);
		}
	}

	/**
	 * The second translation argument is the killer: a single field_6097 hover identity gives its
	 * UUID, other hover content gives null, and plain text falls back to knownName.
	 */
	private static UUID translatedKiller(class_2588 message) {
		if (message.method_11023().length < 2) {
			return null;
		}
		Object killer = message.method_11023()[1];
		if (killer instanceof class_2561 component) {
			java.util.HashSet<class_2568.class_5248> identities = new java.util.HashSet<>();
			collectIdentity(component, identities, 0);
			if (!identities.isEmpty()) {
				class_2568.class_5248 identity = identities.iterator().next();
				return identities.size() == 1 && identity.field_24351 == class_1299.field_6097 ? identity.field_24352 : null;
			}
			return knownName(component.getString());
		}
		return killer instanceof String name ? knownName(name) : null;
	}

	/**
	 * Matches a name case-insensitively against the profile and display names of recently seen
	 * players. Structured messages also accept the profile name as a whole word, so "Ab" matches
	 * "Ab fell" but not "Abc fell". A second match returns without evidence.
	 */
	private static void namedMessage(String name, boolean structured, UUID killer) {
		UUID found = null;
		for (Map.Entry<UUID, Observed> entry : PLAYERS.entrySet()) {
			PlayerDeathSnapshot snapshot = entry.getValue().snapshot;
			if (snapshot == null || tick - entry.getValue().seen > DeathEvidenceTracker.RETENTION) {
				continue;
			}
			boolean matches = snapshot.profile().name().equalsIgnoreCase(name) || snapshot.name().equalsIgnoreCase(name);
			if (!matches && structured) {
				matches = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(snapshot.profile().name()) + "(?![A-Za-z0-9_])", Pattern.CASE_INSENSITIVE).matcher(name).find();
			}
			if (!matches) {
				continue;
			}
			if (found != null) {
				return;
			}
			found = entry.getKey();
		}
		if (found != null) {
			EVIDENCE.message(found, structured, killer, tick);
		}
	}

	/**
	 * Tracker callback. Rejections stop after logging; accepted deaths also need the mod enabled,
	 * a snapshot and an unchanged world, and must pass the visibility filter on victim, killer and
	 * local player.
	 */
	private static void decision(DeathEvidenceTracker.Decision<PlayerDeathSnapshot> result) {
		DeathAnimationConfig config = DeathAnimationConfig.INSTANCE;
		PlayerDeathSnapshot snapshot = result.snapshot();
		Observed state = PLAYERS.get(result.player());
		if (debug()) {
			LOG.info("decision={} signal={} uuid={} name={} position={} lastObservedHealth={} snapshotHealth={} previousMode={} newMode={} evidence={} reason={}",
				result.accepted() && config.enabled ? "accepted" : "rejected", result.signal(), result.player(),
				snapshot == null ? "unknown" : snapshot.name(),
				snapshot == null ? "unknown" : snapshot.position(),
				state == null ? (snapshot == null ? "unknown" : snapshot.observedHealth()) : state.source.method_6032(),
				snapshot == null ? "unknown" : snapshot.observedHealth(),
				state == null ? null : state.previousMode, state == null ? null : state.mode,
				EVIDENCE.context(result.player(), tick),
				result.accepted() && !config.enabled ? "mod_disabled" : result.reason());
		}
		if (!result.accepted()) {
			return;
		}
		if (!config.enabled || snapshot == null || level != class_310.method_1551().field_1687) {
			if (debug()) {
				LOG.info("animationStarted=false uuid={} reason={}", result.player(), !config.enabled ? "mod_disabled" : snapshot == null ? "missing_snapshot" : "world_changed");
			}
			return;
		}
		class_746 local = class_310.method_1551().field_1724;
		DeathVisibility visibility = DeathVisibility.orDefault(config.deathVisibility);
		if (!visibility.includes(result.player(), result.killer(), local == null ? null : local.method_5667())) {
			if (debug()) {
				LOG.info("animationStarted=false uuid={} killer={} visibility={} reason=death_visibility_filter",
					result.player(), result.killer(), visibility);
			}
			return;
		}
		// A RuntimeException while building or playing the scene is logged and caught here, so it
		// does not leave decision.
		try {
			if (debug()) {
				LOG.info("snapshotSelected uuid={} killer={} visibility={} position={} skin={} layers={} equipment={} animationRequested=true",
					result.player(), result.killer(), visibility, snapshot.position(), snapshot.skin().profile().id(),
					snapshot.layers(), snapshot.equipment().keySet());
			}
			// The snapshot is materialized in level and played at its recorded position; started
			// is false when no animation is enabled, as the log reason shows.
			boolean started = DeathEffectController.playDetectedDeath(level, snapshot.materialize(level), snapshot.position());
			if (debug()) {
				LOG.info("animationStarted={} uuid={} position={} victimSnapshot=true reason={}", started,
					result.player(), snapshot.position(), started ? "scene_created" : "no_enabled_animation");
			}
		} catch (RuntimeException error) {
			LOG.error("animationStarted=false uuid={} reason=scene_creation_failed", result.player(), error);
		}
	}
}
