/*
 * Builds the settings menu's animation catalog when the class loads. The static block files each
 * style under a category, with a franchise taken from its AnimationCatalog recipe and a review
 * status. CATEGORIES and sources() are then derived from the styles ReleaseProfile makes
 * available, and matching() filters those styles and orders them. Every style ReleaseProfile
 * returns needs an entry here, since lookups use ENTRIES.get directly.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import static com.prirenex.deathanimation.client.DeathAnimationConfig.Animation.*;

/** Search, filters and ordering of the settings menu's animation catalog. */
@Environment(EnvType.CLIENT)
public final class CatalogBrowser {
	/**
	 * CATALOG keeps ReleaseProfile's order, NAME orders by label ignoring case, and NEWEST puts
	 * later-declared constants first.
	 */
	public enum Sort { CATALOG, NAME, NEWEST }

	/** A style's place in the catalog; a style's franchise is its recipe's reference. */
	public record Entry(DeathAnimationConfig.Animation animation, String category, String source, String reviewStatus) {}

	private static final String APPROVED = "approved", PENDING = "pending-world-review";
	/**
	 * An EnumMap iterates in declaration order; a style named in two categories keeps the later
	 * one, because put overwrites.
	 */
	private static final Map<DeathAnimationConfig.Animation, Entry> ENTRIES = new EnumMap<>(DeathAnimationConfig.Animation.class);

	static {
		// Static blocks and field initializers run in textual order, so this block must stay above
		// CATEGORIES, which reads ENTRIES.
		category("Classic", NONE, RAGDOLL, PHYSICS_RAGDOLL, MOMENTUM_RAGDOLL, GRAVE, GHOST, OPPONENT, HEAVEN, TOTEM);
		category("Elemental", BURN, EXPLOSION, GORY_EXPLOSION, LIGHTNING, FREEZE, AIR, VOID, ENDER, DUST, STATIC,
				FLOWER_BLOOM, TORNADO, WHIRLPOOL);
		category("Physics", ANVIL, GOLD, BALLOON, BACKFLIP, STRETCH_SNAP, BATCH01_BANK_SHOT, BATCH01_BOWLING_SPLIT,
				FULL_0899_DOMINO_BRIDGE_COLLAPSE);
		category("Pop Culture", BAN_HAMMER, BATCH01_AIRLOCK_VERDICT, BATCH01_BULLET_BILL, BATCH01_DRONE_ELIMINATION,
				BATCH01_FREDDY_SHUTDOWN, BATCH01_IMPOSTOR_KILL, BATCH01_KI_RECOIL, CURATED_ALCHEMY_DISINTEGRATION,
				CURATED_RESIDENT_EVIL_LASER_HALLWAY, FULL_0118_INHALE_AND_STAR_SPIT);
		category("Everyday Objects", PILOT_CALENDAR, PILOT_CARPET_ROLL, PILOT_NESTED_DOLLS, PILOT_SHELL_GAME,
				FULL_0905_CLAW_MACHINE_PRIZE_DROP, FULL_1321_PAPER_AIRPLANE_FOLD, FULL_1322_PHOTOCOPIER_TONER_TRANSFER,
				FULL_1323_WASHING_MACHINE_SPIN_CYCLE, FULL_1331_PAPER_SHREDDER_STRIP, FULL_1338_PLAYER_DEFLATE);
	}

	/** Categories that hold at least one available style, in catalog order. */
	public static final List<String> CATEGORIES = ReleaseProfile.animations().stream()
			.map(animation -> ENTRIES.get(animation).category()).distinct().toList();

	private CatalogBrowser() {}

	private static void category(String name, DeathAnimationConfig.Animation... animations) {
		for (DeathAnimationConfig.Animation animation : animations) {
			// A style absent from AnimationCatalog, or with a null or blank reference, gets a null
			// source and is left out of the franchise list.
			var recipe = AnimationCatalog.contains(animation) ? AnimationCatalog.recipe(animation) : null;
			String source = recipe == null || recipe.reference() == null || recipe.reference().isBlank() ? null : recipe.reference();
			// The pilot styles still wait for their review in a world.
			ENTRIES.put(animation, new Entry(animation, name, source, animation.name().startsWith("PILOT_") ? PENDING : APPROVED));
		}
	}

	public static Entry entry(DeathAnimationConfig.Animation animation) {
		return ENTRIES.get(animation);
	}

	/** Franchises of the available styles, A-Z. */
	public static List<String> sources() {
		// Styles without a franchise are dropped, and repeats collapse to one before the
		// case-insensitive sort.
		return ReleaseProfile.animations().stream().map(animation -> ENTRIES.get(animation).source())
				.filter(Objects::nonNull).distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
	}

	/** Available styles passing every filter; a blank query or source and no categories filter nothing. */
	public static List<DeathAnimationConfig.Animation> matching(String query, Set<String> categories, String source,
			boolean favouritesOnly, boolean enabledOnly, Sort sort, Set<String> favourites, Set<String> enabled) {
		// A null query becomes "", which skips the text filter; otherwise it is stripped and
		// lower-cased to match the lower-cased search text.
		String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
		List<DeathAnimationConfig.Animation> result = new ArrayList<>();
		for (DeathAnimationConfig.Animation animation : ReleaseProfile.animations()) {
			Entry entry = ENTRIES.get(animation);
			if (!needle.isEmpty() && !searchText(entry).contains(needle)) continue;
			// categories must not be null; an empty set passes every category. favourites and
			// enabled are read only when their flag is set.
			if (!categories.isEmpty() && !categories.contains(entry.category())) continue;
			// Sources are compared exactly and case-sensitively, and a style with no franchise
			// never passes a non-blank source.
			if (source != null && !source.isBlank() && !source.equals(entry.source())) continue;
			if (favouritesOnly && !favourites.contains(animation.name())) continue;
			if (enabledOnly && !enabled.contains(animation.name())) continue;
			result.add(animation);
		}
		switch (sort) {
			case CATALOG -> {}
			case NAME -> result.sort(Comparator.comparing(animation -> animation.label, String.CASE_INSENSITIVE_ORDER));
			// By ordinal reversed, so FULL_1338_PLAYER_DEFLATE, the last constant, comes first.
			case NEWEST -> result.sort(Comparator.comparing(DeathAnimationConfig.Animation::ordinal).reversed());
		}
		return result;
	}

	// What a card shows: the label, the description, the franchise and the category.
	private static String searchText(Entry entry) {
		// Fields are joined with newlines, so a query without a newline cannot match across two
		// fields; e.g. "ham" finds "Ban Hammer" through its label.
		var recipe = AnimationCatalog.contains(entry.animation()) ? AnimationCatalog.recipe(entry.animation()) : null;
		return String.join("\n", entry.animation().label, entry.category(),
				recipe == null || recipe.description() == null ? "" : recipe.description(),
				entry.source() == null ? "" : entry.source()).toLowerCase(Locale.ROOT);
	}
}
