/*
 * Decides, from loosely timed client-side evidence, whether each tracked player has died, and
 * reports every verdict to one Decision consumer: at most one accepted death per Life, plus
 * rejections naming the missing evidence. Every player UUID maps to a Track holding up to four
 * Lives, one per incarnation token. The event methods stamp times on the matching Life and, when
 * damage, a transition and a message, server notice or round result line up within the windows,
 * queue a pending Signal on it. advance(now) must be called repeatedly: it correlates server
 * notices, evaluates round results, emits pending signals that have waited long enough, and prunes
 * stale lives. All methods share one now clock, and -10_000 marks a timestamp that was never set.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class DeathEvidenceTracker<S> {
    /**
     * Age limit, counted from when a Life was last seen, for its snapshot to back a death; advance
     * also prunes absent lives older than this.
     */
    static final long RETENTION = 100;
    /**
     * Window in which message, damage and a transition must all fall for the fallback, and the
     * span after a confirmed death within which repeat messages count as duplicates.
     */
    static final long CORROBORATION = 60;
    /**
     * Alignment window for round results, server notices and killer attribution relative to
     * damage.
     */
    static final long MATCH_WINDOW = 30;
    /**
     * When exceeded, observe drops the earliest-inserted player of the map.
     */
    static final int MAX_PLAYERS = 512;

    @Environment(EnvType.CLIENT)
    enum Signal {
        ENTITY_DEAD, HEALTH_ZERO, DEATH_STATUS, COMBAT_KILL,
        DEATH_MESSAGE, CORROBORATED_MESSAGE, SERVER_DEATH_NOTICE, ENTITY_REMOVED, RESPAWN_TRANSITION,
        SPECTATOR_TRANSITION, MATCH_LOCAL_DEATH, MATCH_OPPONENT_DEATH
    }

    @Environment(EnvType.CLIENT)
    enum Notice { NONE, DIED, WON, START, ABORT }

    /**
     * Strips § formatting codes, lowercases, collapses every run of other characters to one space
     * and trims, then matches whole phrases; text must not be null. Example: "§c§lROUND WON! 3-1"
     * becomes "round won 3 1" and yields WON, while "you died!" becomes "you died" and yields
     * DIED.
     */
    static Notice notice(String text) {
        String m = text.replaceAll("§[0-9a-fk-orA-FK-OR]", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
        if (m.equals("you died")) return Notice.DIED;
        if (m.matches("round won(?: [0-9]+ [0-9]+)?")) return Notice.WON;
        if (m.equals("fight") || m.equals("round started")) return Notice.START;
        // ABORT covers draws, cancellations, timeouts and forfeits, all of which void round
        // results in notice(UUID, Notice, long).
        if (m.matches("(?:match|round) (?:draw|cancelled|canceled|timeout|forfeited)(?: .*)?|opponent (?:disconnected|forfeited)(?: .*)?|round won by forfeit|time ran out")) {
            return Notice.ABORT;
        }
        return Notice.NONE;
    }

    /**
     * Accepted decisions come only from advance and carry the resolved killer; rejected ones come
     * from reject with a null killer.
     */
    @Environment(EnvType.CLIENT)
    record Decision<S>(UUID player, Signal signal, boolean accepted, String reason, S snapshot, UUID killer) {}

    /**
     * Insertion order lets observe evict the oldest-added player once MAX_PLAYERS is exceeded.
     */
    private final Map<UUID, Track<S>> tracks = new LinkedHashMap<>();
    private final Consumer<Decision<S>> decisions;
    /**
     * winner and wonAt come from a WON notice, and roundAt from the latest START or ABORT, which
     * matchDamage uses to ignore earlier damage.
     */
    private UUID winner;
    private long wonAt = -10_000, roundAt = -10_000;
    /**
     * The Life already credited as the loser of the current win, so one win does not produce a
     * second opponent death; set by summary or matchResults, and cleared whenever the winner
     * changes or a round resets.
     */
    private Life<S> claimedWin;

    /**
     * Per-player history of lives, oldest first; peekLast is the current one.
     */
    @Environment(EnvType.CLIENT)
    private static final class Track<S> {
        final Deque<Life<S>> lives = new ArrayDeque<>();
        /**
         * Time of the latest accepted death for this player; the start value keeps now - confirmed
         * from overflowing while still exceeding every window.
         */
        long confirmed = Long.MIN_VALUE / 2;
    }

    /**
     * One incarnation of a player: its snapshots, the time of each piece of evidence, and the
     * pending and emitted state that limit it to one accepted death.
     */
    @Environment(EnvType.CLIENT)
    private static final class Life<S> {
        /**
         * Compared by identity with ==, never with equals.
         */
        Object incarnation;
        S sample, damageSample, beforeTeleport, pendingSample, beforeSpectator; final long born;
        /**
         * The -10_000 defaults make now - t exceed every window for small clocks and fail the >= 0
         * checks, so unset evidence does not match; pendingAt is only read while pending is set.
         */
        long seen, damage = -10_000, removed = -10_000, playerInfoRemoved = -10_000, respawn = -10_000,
                teleported = -10_000, message = -10_000, totem = -10_000, pendingAt, spectatorAt = -10_000;
        boolean present = true, sawAlive, deadObserved, emitted, spectating; Signal pending;
        UUID combatant, announcedKiller, lastDamager, reportedKiller, pendingKiller;
        long damagerAt = -10_000, reportedKillerAt = -10_000, announcementAt = -10_000, combatAt = -10_000, localDeathAt = -10_000, namedResultAt = -10_000;
        boolean killerReported, reportedByMatch, namedLocal;
        Life(Object i, S s, long t) { incarnation = i; sample = s; born = seen = t; }
    }

    DeathEvidenceTracker(Consumer<Decision<S>> decisions) { this.decisions = decisions; }

    void clear() { tracks.clear(); winner = null; wonAt = -10_000; roundAt = -10_000; claimedWin = null; }
    void forget(UUID id) { tracks.remove(id); }
    int size() { return tracks.size(); }
    private Life<S> current(UUID id) { Track<S> t = tracks.get(id); return t == null ? null : t.lives.peekLast(); }
    /**
     * Searches newest to oldest, so a token shared by several lives resolves to the latest.
     */
    private Life<S> incarnation(UUID id, Object token) {
        Track<S> t = tracks.get(id); if (t == null) return null;
        var it = t.lives.descendingIterator(); while (it.hasNext()) { Life<S> l = it.next(); if (l.incarnation == token) return l; }
        return null;
    }

    /**
     * Records a state sample. A new Life starts when the token changes, or when the same token is
     * seen alive after being observed dead or after an emitted death plus a teleport, unless a
     * spectator switch was recorded for that life.
     */
    void observe(UUID id, Object incarnation, boolean alive, boolean teleported, S sample, long now) {
        Track<S> track = tracks.computeIfAbsent(id, ignored -> new Track<>());
        Life<S> life = track.lives.peekLast();
        if (life == null || life.incarnation != incarnation
                || (alive && life.spectatorAt < 0 && (life.deadObserved || (life.emitted && teleported)))) {
            // A spectating life keeps its token and snapshot and only refreshes presence, so the
            // pre-spectator sample survives.
            if (life != null && life.incarnation == incarnation && life.spectating) {
                life.seen = now; life.present = true;
                return;
            }
            // The superseded life counts as removed now, which fallback and matchTransition treat
            // as a transition; at most four lives are kept.
            if (life != null) { life.present = false; life.removed = now; }
            track.lives.addLast(life = new Life<>(incarnation, sample, now));
            while (track.lives.size() > 4) track.lives.removeFirst();
        }
        // While spectating, the sample is not overwritten, and only an alive-to-dead edge of a
        // life once seen alive queues ENTITY_DEAD.
        if (life.spectating) {
            life.seen = now; life.present = true;
            if (!alive && !life.deadObserved && life.sawAlive) queue(id, life, Signal.ENTITY_DEAD, now);
            life.deadObserved = !alive;
            return;
        }
        // beforeTeleport keeps the pre-teleport sample for deathSample.
        if (teleported) { life.beforeTeleport = life.sample; life.teleported = now; }
        life.sample = sample; life.seen = now; life.present = true;
        // sawAlive needs an alive sample after birth, so a first sample alone never qualifies:
        // born at 100, alive at 100 leaves it false, alive at 101 sets it; a later dead sample
        // then queues ENTITY_DEAD once per edge.
        if (alive && now > life.born) life.sawAlive = true;
        else if (!alive && !life.deadObserved && life.sawAlive) queue(id, life, Signal.ENTITY_DEAD, now);
        life.deadObserved = !alive;
        // A teleport is a transition, so recent damage plus a message may now corroborate a death.
        if (teleported) fallback(id, life, now);
        // Evicts the first entry in insertion order, whichever player that is.
        if (tracks.size() > MAX_PLAYERS) { var it = tracks.entrySet().iterator(); it.next(); it.remove(); }
    }

    /**
     * On entering spectator mode, snapshots the death sample before later samples are ignored. A
     * switch from a life seen alive is recorded at spectatorAt; otherwise sawAlive is cleared, so
     * this life can no longer back a death. Leaving spectator after an emitted death clears
     * deadObserved.
     */
    void spectator(UUID id, Object incarnation, boolean active, boolean switching, long now) {
        Life<S> life = incarnation(id, incarnation);
        if (life == null || life.spectating == active) return;
        life.spectating = active;
        if (active) {
            // Cleared first so deathSample, which now sees spectating set, does not return the
            // previous spectator snapshot.
            life.beforeSpectator = null;
            life.beforeSpectator = deathSample(life, Signal.CORROBORATED_MESSAGE, now);
            if (switching && life.sawAlive) life.spectatorAt = now;
            else life.sawAlive = false;
            // Entering spectator alone is rejected unless the fallback or an earlier signal
            // accounts for the death.
            if (!fallback(id, life, now) && life.pending == null && !life.emitted)
                reject(id, Signal.SPECTATOR_TRANSITION, "spectator_requires_independent_death_evidence", life.beforeSpectator);
        }
        else if (life.emitted) life.deadObserved = false;
    }

    /**
     * Diagnostic ages since each evidence time; unset values show as now + 10_000.
     */
    String context(UUID id, long now) {
        Life<S> l = current(id); if (l == null) return "no_tracked_life";
        return "damageAge=" + (now - l.damage) + ",spectatorAge=" + (now - l.spectatorAt) + ",removedAge=" + (now - l.removed)
                + ",playerInfoRemovedAge=" + (now - l.playerInfoRemoved) + ",respawnAge=" + (now - l.respawn)
                + ",teleportAge=" + (now - l.teleported) + ",announcementAge=" + (now - l.announcementAt)
                + ",announcedKiller=" + l.announcedKiller + ",lastDamager=" + l.lastDamager
                + ",damagerAge=" + (now - l.damagerAt) + ",killerReported=" + l.killerReported
                + ",reportedKiller=" + l.reportedKiller
                + ",totemAge=" + (now - l.totem) + ",messageAge=" + (now - l.message)
                + ",combatant=" + l.combatant + ",combatAge=" + (now - l.combatAt)
                + ",localTitleAge=" + (now - l.localDeathAt) + ",namedResultAge=" + (now - l.namedResultAt)
                + ",winAge=" + (now - wonAt) + ",spectating=" + l.spectating
                + ",snapshotPreserved=" + (l.beforeSpectator != null) + ",pending=" + l.pending
                + ",emitted=" + l.emitted;
    }

    /**
     * Ignores null and self attribution; the stored combatant is what a server-named killer or the
     * round winner must later equal.
     */
    void combat(UUID id, Object incarnation, UUID killer, long now) {
        Life<S> l = incarnation(id, incarnation);
        if (l != null && killer != null && !id.equals(killer)) { l.combatant = killer; l.combatAt = now; }
    }

    /**
     * lastDamager is stored even when null, so an unattributed hit clears the previous damager;
     * killer() uses it only when stamped within 2 of the last damage.
     */
    void damageSource(UUID id, Object incarnation, UUID killer, long now) {
        Life<S> l = incarnation(id, incarnation); if (l == null) return;
        l.lastDamager = killer; l.damagerAt = now;
        if (killer != null) combat(id, incarnation, killer, now);
    }

    void notice(UUID local, Notice notice, long now) {
        // START and ABORT open a new round: the win, match-derived killer reports and result
        // stamps are dropped on every life, and ABORT also cancels pending match signals so
        // advance never emits them.
        if (notice == Notice.START || notice == Notice.ABORT) {
            roundAt = now; winner = null; wonAt = -10_000; claimedWin = null;
            for (Track<S> track : tracks.values()) for (Life<S> life : track.lives) {
                if (life.reportedByMatch) {
                    life.killerReported = false; life.reportedKiller = null; life.reportedKillerAt = -10_000; life.reportedByMatch = false;
                }
                life.localDeathAt = -10_000; life.namedResultAt = -10_000;
                if (notice == Notice.ABORT && isMatch(life.pending)) cancel(life);
            }
            return;
        }
        // DIED marks the local player's newest life seen alive within RETENTION and damaged within
        // MATCH_WINDOW, falling back to the newest life; matchResults queues MATCH_LOCAL_DEATH
        // only once that life has also switched to spectator.
        if (notice == Notice.DIED) {
            winner = null; wonAt = -10_000; claimedWin = null;
            Track<S> track = tracks.get(local); if (track == null) return;
            for (var it = track.lives.descendingIterator(); it.hasNext();) {
                Life<S> life = it.next();
                if (life.sawAlive && now - life.seen <= RETENTION && now - life.damage <= MATCH_WINDOW) {
                    life.localDeathAt = now;
                    return;
                }
            }
            Life<S> life = track.lives.peekLast(); if (life != null) life.localDeathAt = now;
        }
        else if (notice == Notice.WON && (winner == null || !winner.equals(local)
                || now - wonAt > CORROBORATION || newWinCandidate(local, now))) {
            // A WON notice re-arms the win when the winner changes, the earlier win is older than
            // CORROBORATION, or another opponent qualifies, and it unclaims the loser.
            winner = local; wonAt = now; claimedWin = null;
        }
    }

    /**
     * True when a life other than the claimed loser, damaged after the last win while in combat
     * with local and still matching damage and a transition, could be a further defeated opponent.
     */
    private boolean newWinCandidate(UUID local, long now) {
        if (claimedWin == null) return false;
        for (Track<S> track : tracks.values()) for (Life<S> life : track.lives) {
            if (life != claimedWin && !life.emitted && life.damage > wonAt && local.equals(life.combatant)
                    && matchDamage(life, now) && matchTransition(life, now, false)) return true;
        }
        return false;
    }

    /**
     * Applies a named winner and loser to the loser's newest life seen alive within RETENTION and
     * damaged within MATCH_WINDOW; winner must not be null.
     */
    void summary(UUID local, UUID winner, UUID loser, long now) {
        Track<S> track = tracks.get(loser); if (track == null || winner.equals(loser)) return;
        Life<S> life = null;
        for (var it = track.lives.descendingIterator(); it.hasNext();) {
            Life<S> candidate = it.next();
            if (candidate.sawAlive && now - candidate.seen <= RETENTION && now - candidate.damage <= MATCH_WINDOW) {
                life = candidate; break;
            }
        }
        if (life == null) return;
        life.namedResultAt = now; life.namedLocal = loser.equals(local);
        // reportedByMatch makes killer() skip this report in its first branch and lets the next
        // START or ABORT undo it.
        reportKiller(life, winner, now); life.reportedByMatch = true;
        // Claiming the life stops matchResults from inferring another opponent for the same win.
        if (winner.equals(this.winner)) claimedWin = life;
    }

    /**
     * Leaving the player list counts as a transition for every kept life of the player.
     */
    void disconnected(UUID id, long now) {
        Track<S> track = tracks.get(id); if (track == null) return;
        for (Life<S> life : track.lives) life.playerInfoRemoved = now;
    }

    /**
     * A server message naming victim and killer is stored as an announcement and queued only when
     * correlateNotice finds matching damage, combat and a transition.
     */
    void serverDeathNotice(UUID victim, UUID killer, long now) {
        Track<S> track = tracks.get(victim);
        if (track == null) { reject(victim, Signal.SERVER_DEATH_NOTICE, "no_recent_player_snapshot", null); return; }
        if (killer == null || victim.equals(killer)) {
            reject(victim, Signal.SERVER_DEATH_NOTICE, "unresolved_or_self_killer", current(victim).sample); return;
        }
        Life<S> life = null;
        // Picks the newest life seen alive within RETENTION, preferring the newest of those
        // damaged within MATCH_WINDOW.
        for (var it = track.lives.descendingIterator(); it.hasNext();) {
            Life<S> candidate = it.next();
            if (!candidate.sawAlive || now - candidate.seen > RETENTION) continue;
            if (life == null) life = candidate;
            if (now - candidate.damage <= MATCH_WINDOW) { life = candidate; break; }
        }
        if (life == null) { reject(victim, Signal.SERVER_DEATH_NOTICE, "no_recent_playing_life", current(victim).sample); return; }
        if (life.emitted || life.pending != null) {
            reject(victim, Signal.SERVER_DEATH_NOTICE, "duplicate_death_notice", life.sample); return;
        }
        // A repeat within MATCH_WINDOW naming the same killer is ignored; a different killer voids
        // both.
        if (life.announcementAt >= 0 && now - life.announcementAt <= MATCH_WINDOW) {
            if (!killer.equals(life.announcedKiller)) {
                life.announcementAt = -10_000; life.announcedKiller = null;
                reject(victim, Signal.SERVER_DEATH_NOTICE, "conflicting_named_killers", life.sample);
            }
            return;
        }
        // If the evidence is incomplete now, advance keeps retrying correlateNotice until the
        // notice expires.
        life.announcementAt = now; life.announcedKiller = killer;
        correlateNotice(victim, life, now);
    }

    /**
     * Returns the first missing requirement, or null when all hold. Example: damage at 195, combat
     * with the announced killer at 194, removal at 198, notice at 200 and now 205: no gap exceeds
     * MATCH_WINDOW, so null.
     */
    private String noticeMissing(Life<S> life, long now) {
        // A totem used after the damage or after the notice means the player survived.
        if (life.totem >= 0 && (life.totem >= life.damage || life.totem >= life.announcementAt)) return "totem_survival";
        if (!life.sawAlive || now - life.seen > RETENTION) return "missing_recent_playing_snapshot";
        if (Math.abs(life.announcementAt - life.damage) > MATCH_WINDOW || now - life.damage > MATCH_WINDOW) return "missing_recent_damage";
        if (!Objects.equals(life.announcedKiller, life.combatant) || Math.abs(life.combatAt - life.damage) > MATCH_WINDOW)
            return "missing_or_mismatched_killer_attribution";
        // Latest of any transition, including leaving the player list.
        long transition = Math.max(life.playerInfoRemoved, Math.max(life.removed,
                Math.max(life.respawn, Math.max(life.teleported, life.spectatorAt))));
        if (Math.abs(transition - life.announcementAt) > MATCH_WINDOW || now - transition > MATCH_WINDOW)
            return "missing_death_transition";
        return null;
    }

    /**
     * Queues the notice once noticeMissing returns null; after MATCH_WINDOW it is dropped and
     * rejected with the missing reason appended.
     */
    private void correlateNotice(UUID victim, Life<S> life, long now) {
        if (life.announcementAt < 0 || life.emitted || life.pending != null) return;
        String reason = noticeMissing(life, now);
        if (now - life.announcementAt > MATCH_WINDOW) {
            life.announcementAt = -10_000; life.announcedKiller = null;
            reject(victim, Signal.SERVER_DEATH_NOTICE, "notice_expired_" + reason, life.sample);
        } else if (reason == null) queue(victim, life, Signal.SERVER_DEATH_NOTICE, now);
    }

    private static boolean isMatch(Signal s) {
        return s == Signal.MATCH_LOCAL_DEATH || s == Signal.MATCH_OPPONENT_DEATH;
    }

    private void cancel(Life<S> life) {
        life.pending = null; life.pendingSample = null; life.pendingKiller = null;
    }

    /**
     * Damage must fall in the current round, within MATCH_WINDOW and after the latest totem, on a
     * life seen alive within RETENTION.
     */
    private boolean matchDamage(Life<S> life, long now) {
        return life.sawAlive && now - life.seen <= RETENTION && life.damage >= roundAt
                && now - life.damage <= MATCH_WINDOW && life.totem < life.damage;
    }

    /**
     * exactSpectator requires the spectator switch itself; otherwise removal, player-list removal
     * or teleport also count. The transition must be recent and within MATCH_WINDOW of the damage,
     * so an unset spectatorAt fails the exact check.
     */
    private boolean matchTransition(Life<S> life, long now, boolean exactSpectator) {
        long transition = exactSpectator ? life.spectatorAt : Math.max(life.spectatorAt,
                Math.max(life.playerInfoRemoved, Math.max(life.removed, life.teleported)));
        return now - transition <= MATCH_WINDOW && Math.abs(transition - life.damage) <= MATCH_WINDOW;
    }

    /**
     * First queues results named by DIED or a summary, then credits a fresh win to the single
     * recent combatant of another player, rejecting it when more than one qualifies.
     */
    private void matchResults(long now) {
        for (var entry : tracks.entrySet()) for (Life<S> life : entry.getValue().lives) {
            if (life.emitted || life.pending != null || !matchDamage(life, now)) continue;
            // A local DIED title needs an exact spectator switch; a named summary does too, but
            // only when the loser is local.
            if (now - life.localDeathAt <= MATCH_WINDOW && life.localDeathAt > life.totem && matchTransition(life, now, true)) {
                queue(entry.getKey(), life, Signal.MATCH_LOCAL_DEATH, now);
            } else if (now - life.namedResultAt <= MATCH_WINDOW && life.namedResultAt > life.totem && matchTransition(life, now, life.namedLocal)) {
                queue(entry.getKey(), life, life.namedLocal ? Signal.MATCH_LOCAL_DEATH : Signal.MATCH_OPPONENT_DEATH, now);
            }
        }
        // A further qualifying opponent extends the current win and unclaims the earlier loser.
        if (winner != null && now - wonAt <= MATCH_WINDOW && newWinCandidate(winner, now)) { wonAt = now; claimedWin = null; }
        // Stops when there is no fresh win, or the claimed loser has a named result within
        // MATCH_WINDOW or holds anything other than a pending MATCH_OPPONENT_DEATH; so only an
        // inferred, still pending claim is rechecked for a rival candidate.
        if (winner == null || now - wonAt > MATCH_WINDOW
                || (claimedWin != null && (claimedWin.pending != Signal.MATCH_OPPONENT_DEATH
                || now - claimedWin.namedResultAt <= MATCH_WINDOW))) return;
        Life<S> selected = null; UUID selectedId = null;
        for (var entry : tracks.entrySet()) {
            if (entry.getKey().equals(winner)) continue;
            Life<S> life = null;
            // Per player, keeps the newest life in combat with the winner within MATCH_WINDOW,
            // with matching damage, a transition and no totem at or after the win.
            for (Life<S> candidate : entry.getValue().lives) if (winner.equals(candidate.combatant)
                    && now - candidate.combatAt <= MATCH_WINDOW && matchDamage(candidate, now)
                    && wonAt > candidate.totem && matchTransition(candidate, now, false)) life = candidate;
            if (life == null) continue;
            // A second qualifying player makes the loser ambiguous: an inferred pending result is
            // cancelled, the first candidate is claimed, and the second is rejected.
            if (selected != null) {
                if (claimedWin != null && claimedWin.pending == Signal.MATCH_OPPONENT_DEATH) cancel(claimedWin);
                claimedWin = selected;
                reject(entry.getKey(), Signal.MATCH_OPPONENT_DEATH, "ambiguous_round_opponent", life.sample);
                return;
            }
            selected = life; selectedId = entry.getKey();
        }
        // The single candidate is claimed even if it already holds a signal, but queued only when
        // free.
        if (selected != null) {
            claimedWin = selected;
            if (selected.pending == null && !selected.emitted)
                queue(selectedId, selected, Signal.MATCH_OPPONENT_DEATH, now);
        }
    }

    /**
     * Overloads without a token use the current life.
     */
    void damage(UUID id, long now) { Life<S> life = current(id); if (life != null) damage(id, life, now); }
    void damage(UUID id, Object incarnation, long now) {
        Life<S> life = incarnation(id, incarnation); if (life != null) damage(id, life, now);
    }

    /**
     * Damage to an alive, present, emitted current life at least 10 after the confirmed death
     * means it lives again under the same token, so a replacement Life takes the damage, with
     * removed set to the confirmation time. Example: confirmed at 500, damage at 505 stays on the
     * dead life, damage at 510 starts a new one.
     */
    private void damage(UUID id, Life<S> life, long now) {
        Track<S> track = tracks.get(id);
        if (life == current(id) && life.present && life.emitted && !life.deadObserved && !life.spectating
                && now - track.confirmed >= 10) {
            life.present = false; life.removed = track.confirmed;
            Life<S> replacement = new Life<>(life.incarnation, life.sample, now);
            replacement.sawAlive = life.sawAlive;
            track.lives.addLast(replacement);
            while (track.lives.size() > 4) track.lives.removeFirst();
            life = replacement;
        }
        // damageSample freezes the snapshot at the hit for deathSample.
        life.damage = now; life.damageSample = life.sample; fallback(id, life, now);
    }

    /**
     * Without a token the current life is used, and an unknown player is rejected at once.
     */
    void signal(UUID id, Signal signal, long now) {
        Life<S> life = current(id);
        if (life == null) reject(id, signal, "no_recent_player_snapshot", null);
        else queue(id, life, signal, now);
    }

    /**
     * ENTITY_DEAD for a life never seen alive is dropped silently, without a rejection.
     */
    void signal(UUID id, Object incarnation, Signal signal, long now) {
        Life<S> life = incarnation(id, incarnation);
        if (life == null) reject(id, signal, "no_matching_recent_life", null);
        else if (signal != Signal.ENTITY_DEAD || life.sawAlive) queue(id, life, signal, now);
    }

    void removed(UUID id, long now) { Life<S> life = current(id); if (life != null) removed(id, life, now); }
    void removed(UUID id, Object incarnation, long now) {
        Life<S> life = incarnation(id, incarnation); if (life != null) removed(id, life, now);
    }
    /**
     * Removal alone is rejected unless it completes the fallback or the life already holds or has
     * emitted a death.
     */
    private void removed(UUID id, Life<S> life, long now) {
        life.present = false; life.removed = now;
        if (!fallback(id, life, now) && life.pending == null && !life.emitted)
            reject(id, Signal.ENTITY_REMOVED, "removal_is_not_death", life.sample);
    }

    /**
     * Same rule for a respawn or dimension change on the current life.
     */
    void respawn(UUID id, long now) {
        Life<S> life = current(id); if (life == null) return;
        life.respawn = now; life.present = false;
        if (!fallback(id, life, now) && life.pending == null && !life.emitted)
            reject(id, Signal.RESPAWN_TRANSITION, "respawn_or_dimension_transition_is_not_death", life.sample);
    }

    /**
     * The token-less overload resolves the current life's token.
     */
    void totem(UUID id, long now) { Life<S> life = current(id); if (life != null) totem(id, life.incarnation, now); }
    /**
     * A totem used within RETENTION of a life being seen voids every killer, announcement and
     * round result stamped on it, and rejects any pending signal except COMBAT_KILL.
     */
    void totem(UUID id, Object incarnation, long now) {
        Track<S> track = tracks.get(id); if (track == null) return;
        for (Life<S> life : track.lives) if (life.incarnation == incarnation && now - life.seen <= RETENTION) {
            life.totem = now; life.localDeathAt = -10_000; life.namedResultAt = -10_000;
            life.announcementAt = -10_000; life.announcedKiller = null;
            life.lastDamager = null; life.damagerAt = -10_000; life.reportedKiller = null; life.reportedKillerAt = -10_000;
            life.killerReported = false; life.reportedByMatch = false; life.pendingKiller = null;
            if (life.pending != null && life.pending != Signal.COMBAT_KILL) {
                reject(id, life.pending, "totem_survival", life.pendingSample); life.pending = null; life.pendingSample = null;
            }
        }
        // Marking the latest life dead makes its next alive sample start a fresh Life in observe,
        // unless a spectator switch was recorded.
        Life<S> latest = track.lives.peekLast();
        if (latest.incarnation == incarnation) latest.deadObserved = true;
    }

    /**
     * The first overload carries no attribution; the second reports its killer, which may be null.
     */
    void message(UUID id, boolean structured, long now) { message(id, structured, null, false, now); }
    void message(UUID id, boolean structured, UUID killer, long now) { message(id, structured, killer, true, now); }
    private void reportKiller(Life<S> life, UUID killer, long now) {
        life.killerReported = true; life.reportedKiller = killer; life.reportedKillerAt = now; life.reportedByMatch = false;
    }

    /**
     * Structured messages become DEATH_MESSAGE, others CORROBORATED_MESSAGE.
     */
    private void message(UUID id, boolean structured, UUID killer, boolean attributed, long now) {
        Track<S> track = tracks.get(id);
        Signal signal = structured ? Signal.DEATH_MESSAGE : Signal.CORROBORATED_MESSAGE;
        if (track == null) { reject(id, signal, "no_recent_player_snapshot", null); return; }
        // When the current life took no damage after some signal was queued, the message belongs
        // to that pending death: its killer is recorded and the message is rejected as a
        // duplicate.
        for (Life<S> old : track.lives) if (old.pending != null && current(id).damage <= old.pendingAt) {
            if (attributed) reportKiller(old, killer, now);
            reject(id, signal, "duplicate_pending_death_message", old.pendingSample); return;
        }
        // Searches newest to oldest, skipping lives not seen alive within RETENTION; within
        // CORROBORATION of a confirmation, a pending or emitted life makes the message a
        // duplicate.
        var it = track.lives.descendingIterator();
        while (it.hasNext()) {
            Life<S> life = it.next();
            if (now - life.seen > RETENTION || !life.sawAlive) continue;
            if ((life.emitted || life.pending != null) && now - track.confirmed <= CORROBORATION) {
                reject(id, signal, "duplicate_death_message", life.sample); return;
            }
            // A life whose damage predates the recent confirmation belongs to the death already
            // reported.
            if (now - track.confirmed <= CORROBORATION && life.damage <= track.confirmed) continue;
            // An unstructured message only stamps the message time and tries the fallback,
            // otherwise moving on to older lives.
            if (!structured) { life.message = now; if (fallback(id, life, now)) return; continue; }
            // A structured message moves to another life seen within CORROBORATION that went
            // absent after this life's damage; the last such life in oldest-first order wins.
            Life<S> replacement = null;
            for (Life<S> other : track.lives) if (other != life && other.sawAlive
                    && now - other.seen <= CORROBORATION && !other.present
                    && life.damage <= other.removed) replacement = other;
            if (replacement != null) {
                if (replacement.emitted || replacement.pending != null) {
                    reject(id, signal, "duplicate_message_for_replaced_life", replacement.sample); return;
                }
                life = replacement;
            }
            if (attributed) reportKiller(life, killer, now);
            queue(id, life, signal, now); return;
        }
        // No kept life qualified for the message.
        reject(id, signal, "unconfirmed_message_or_old_life", current(id).sample);
    }

    /**
     * Queues CORROBORATED_MESSAGE when a message, damage and a removal, respawn, teleport or
     * spectator switch all fall within CORROBORATION and no totem followed the damage. Example:
     * damage 100, removal 101, message 102, now 102: every age is at most 2, so it queues and
     * returns true.
     */
    private boolean fallback(UUID id, Life<S> life, long now) {
        if (now - life.message > CORROBORATION || now - life.damage > CORROBORATION || !life.sawAlive) return false;
        long transition = Math.max(Math.max(Math.max(life.removed, life.respawn), life.teleported), life.spectatorAt);
        if (now - transition > CORROBORATION || life.totem >= life.damage) return false;
        queue(id, life, Signal.CORROBORATED_MESSAGE, now); return true;
    }

    private S deathSample(Life<S> life, Signal signal, long now) {
        // Round results prefer the pre-spectator snapshot, then the one taken at damage.
        if (isMatch(signal)) return life.beforeSpectator != null ? life.beforeSpectator : life.damageSample != null ? life.damageSample : life.sample;
        if (life.beforeSpectator != null && life.spectating) return life.beforeSpectator;
        // Shortly after a teleport the current sample is post-teleport, so the damage-time sample
        // is used when the hit came first, and the pre-teleport one only within 1 of it. Example:
        // damage 100, teleport 101, ENTITY_DEAD queued at 102 returns damageSample since 102 - 101
        // is at most 2.
        if (now - life.teleported <= CORROBORATION) {
            if (life.damageSample != null && life.damage <= life.teleported
                    && now - life.damage <= CORROBORATION && (signal == Signal.CORROBORATED_MESSAGE
                    || signal == Signal.SERVER_DEATH_NOTICE || now - life.teleported <= 2)) return life.damageSample;
            if (life.beforeTeleport != null && now - life.teleported <= 1 && life.damage < life.teleported)
                return life.beforeTeleport;
        }
        return life.sample;
    }

    /**
     * Each life holds at most one signal; a later one is always rejected, even when it also
     * replaces the pending kind.
     */
    private void queue(UUID id, Life<S> life, Signal signal, long now) {
        if (life.emitted || life.pending != null) {
            // A combat kill, or any non-match signal over a pending match result, replaces the pending signal.
            if (life.pending != null && (signal == Signal.COMBAT_KILL
                    || (isMatch(life.pending) && !isMatch(signal)))) {
                life.pending = signal;
            }
            reject(id, signal, "duplicate_signal", life.sample);
            return;
        }
        // A snapshot not refreshed within RETENTION cannot back a death.
        if (now - life.seen > RETENTION) { reject(id, signal, "expired_snapshot", life.sample); return; }
        // The sample is fixed at queue time, so later observations do not change what is reported.
        life.pending = signal; life.pendingAt = now; life.pendingSample = deathSample(life, signal, now);
        life.pendingKiller = null;
        // Match signals capture their killer now: a reported killer, else the winner for an
        // opponent death.
        if (isMatch(signal)) {
            life.pendingKiller = life.killerReported ? life.reportedKiller
                    : signal == Signal.MATCH_OPPONENT_DEATH ? winner : null;
        }
    }

    /**
     * Resolves the killer of an accepted decision in order: a direct message report within
     * CORROBORATION, a server announcement within MATCH_WINDOW, the killer captured at queue time,
     * then the last damager if stamped within 2 of the last damage and within RETENTION.
     */
    private UUID killer(Life<S> life, long now) {
        if (life.killerReported && !life.reportedByMatch && now - life.reportedKillerAt <= CORROBORATION) return life.reportedKiller;
        if (life.announcedKiller != null && now - life.announcementAt <= MATCH_WINDOW) return life.announcedKiller;
        if (life.pendingKiller != null) return life.pendingKiller;
        return now - life.damagerAt <= RETENTION && Math.abs(life.damagerAt - life.damage) <= 2
                ? life.lastDamager : null;
    }

    /**
     * Notices and round results are evaluated first so that signals they queue are seen by the
     * emission pass.
     */
    void advance(long now) {
        for (var entry : tracks.entrySet()) for (Life<S> life : entry.getValue().lives) correlateNotice(entry.getKey(), life, now);
        matchResults(now);
        var iterator = tracks.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next(); Track<S> track = entry.getValue();
            // pendingAt < now delays every emission to a later advance; match and server-notice
            // signals wait at least 2, leaving time for a COMBAT_KILL, or a non-match signal over
            // a match result, to replace them.
            for (Life<S> life : track.lives) if (life.pending != null && life.pendingAt < now
                    && (!isMatch(life.pending) && life.pending != Signal.SERVER_DEATH_NOTICE || now - life.pendingAt >= 2)) {
                Signal signal = life.pending; S sample = life.pendingSample; UUID killer = killer(life, now);
                life.pending = null; life.pendingSample = null; life.pendingKiller = null;
                if (life.emitted) continue;
                // confirmed stamps the track so damage and message can recognise the death just
                // reported.
                life.emitted = true; track.confirmed = now;
                String reason = signal == Signal.MATCH_LOCAL_DEATH ? "local_result_damage_spectator_confirmed_once"
                        : signal == Signal.MATCH_OPPONENT_DEATH ? "opponent_result_damage_transition_confirmed_once"
                        : signal == Signal.SERVER_DEATH_NOTICE ? "server_named_kill_damage_attribution_transition_confirmed_once"
                        : "confirmed_once_for_life";
                decisions.accept(new Decision<>(entry.getKey(), signal, true, reason, sample, killer));
            }
            // Lives absent and unseen for over RETENTION with nothing pending are dropped, and so
            // is a player left with none.
            track.lives.removeIf(life -> !life.present && now - life.seen > RETENTION && life.pending == null);
            if (track.lives.isEmpty()) iterator.remove();
        }
    }

    /**
     * Rejections go out immediately, with a null killer.
     */
    private void reject(UUID id, Signal signal, String reason, S sample) { decisions.accept(new Decision<>(id, signal, false, reason, sample, null)); }
}
