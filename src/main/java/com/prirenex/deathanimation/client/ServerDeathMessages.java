/*
 * Turns a server system message into a victim/killer match or a reason code, and maps a matched
 * name to a player UUID. After the channel and length checks the text is normalized, then BY,
 * ACTIVE and ENVIRONMENT are tried in that order and the first full match wins.
 */
package com.prirenex.deathanimation.client;

import java.text.Normalizer;
import java.util.Collection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Pure, client-only parser for server-authored death messages.  Only the
 * server/system channel is accepted; player chat is never treated as death
 * evidence.
 */
@Environment(EnvType.CLIENT)
final class ServerDeathMessages {

    enum Channel { SERVER_SYSTEM, PLAYER_CHAT }
    record Match(String format, String victim, String killer) {}
    record Parsed(String normalized, Match match, String reason) {}

    /**
     * Usernames of 1 to 16 letters, digits or underscores; anything else, such as spaces or dots,
     * fails the match.
     */
    private static final String NAME = "([A-Za-z0-9_]{1,16})";
    private static final String PREFIX = "(?:(?:\\[(?:death|kill|combat|pvp|server)\\])\\s*)?";
    /**
     * Optional tail such as " (3/20)" or " using [Bow]", then one optional . or !.
     */
    private static final String SUFFIX = "(?:\\s*\\([0-9., /+-]{1,32}\\))?(?:\\s+using \\[[^\\]\\r\\n]{1,128}\\])?[.!]?";

    private static final Pattern BY = Pattern.compile("^" + PREFIX + NAME + " (?:was )?(?:defeated|eliminated|slain|shot|killed|blown up|impaled|pummeled|squashed|burnt|burned|poked|stung|skewered|finished off) by " + NAME + SUFFIX + "$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ACTIVE = Pattern.compile("^" + PREFIX + NAME + " (?:killed|defeated|eliminated) " + NAME + SUFFIX + "$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENVIRONMENT = Pattern.compile("^" + PREFIX + NAME + " (?:died|fell|hit the ground|blew up|burned to death|drowned|tried to swim in lava|went up in flames|starved to death|withered away|walked into|experienced kinetic energy)(?:$|[ .!].*)", Pattern.CASE_INSENSITIVE);

    static Parsed parse(String original, Channel channel) {
        if (channel != Channel.SERVER_SYSTEM) return new Parsed("", null, "player_chat_is_not_server_evidence");
        if (original == null || original.length() > 4096) return new Parsed("", null, "invalid_message_length");
        String clean = Normalizer.normalize(original, Normalizer.Form.NFKC)
                .replaceAll("§[0-9a-fk-orxA-FK-ORX]", "")
                .replaceAll("[\\p{Cf}\\uFE0E\\uFE0F]", "")
                .replaceAll("[\\p{So}\\p{Sk}]", " ")
                .trim();
        // Checked before whitespace is collapsed, since the \s+ step would turn a line break into
        // a space and hide it.
        if (clean.indexOf('\n') >= 0 || clean.indexOf('\r') >= 0) return new Parsed(clean, null, "multiline_not_a_death_notice");
        clean = clean.replaceAll("\\s+", " ").trim();

        Matcher by = BY.matcher(clean);
        // Example: "Steve was slain by Alex (3/20)" gives victim Steve, killer Alex.
        if (by.matches()) return new Parsed(clean, new Match("victim_by_killer", by.group(1), by.group(2)), "matched");
        Matcher active = ACTIVE.matcher(clean);
        // Here the killer is written first, so group 2 is the victim: "Alex killed Steve" gives
        // victim Steve.
        if (active.matches()) return new Parsed(clean, new Match("killer_verb_victim", active.group(2), active.group(1)), "matched");
        Matcher environment = ENVIRONMENT.matcher(clean);
        // Matches a victim and cause with any trailing text, e.g. "Steve fell from a high place";
        // killer stays null.
        if (environment.matches()) return new Parsed(clean, new Match("victim_environment", environment.group(1), null), "matched");
        return new Parsed(clean, null, "no_supported_anchored_format");
    }

    record Identity(UUID uuid, String name) {}

    static UUID resolve(String name, Collection<Identity> identities) {
        if (name == null) return null;
        UUID found = null;
        for (Identity identity : identities) {
            if (name.equalsIgnoreCase(identity.name())) {
                // Two entries with this name but different UUIDs make the answer ambiguous, so
                // null is returned; repeats of the same UUID are accepted.
                if (found != null && !found.equals(identity.uuid())) return null;
                found = identity.uuid();
            }
        }
        return found;
    }
}
