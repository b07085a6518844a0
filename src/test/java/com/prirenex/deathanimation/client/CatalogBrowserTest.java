package com.prirenex.deathanimation.client;

import static com.prirenex.deathanimation.client.DeathAnimationConfig.Animation.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CatalogBrowserTest {
	private static List<DeathAnimationConfig.Animation> find(String query, Set<String> categories, String source,
			boolean favouritesOnly, boolean enabledOnly, CatalogBrowser.Sort sort) {
		return CatalogBrowser.matching(query, categories, source, favouritesOnly, enabledOnly, sort,
				Set.of("GOLD", "BALLOON"), Set.of("BALLOON", "RAGDOLL"));
	}

	@Test
	void searchAndFiltersPickTheirStyles() {
		assertEquals(ReleaseProfile.animations(), find(" ", Set.of(), "", false, false, CatalogBrowser.Sort.CATALOG));
		assertEquals(List.of(BATCH01_BOWLING_SPLIT), find("BOWL", Set.of(), "", false, false, CatalogBrowser.Sort.CATALOG));
		assertEquals(List.of(BATCH01_AIRLOCK_VERDICT, BATCH01_IMPOSTOR_KILL), find("among us", Set.of(), "", false, false, CatalogBrowser.Sort.CATALOG));
		assertEquals(List.of(FULL_0118_INHALE_AND_STAR_SPIT), find("", Set.of(), "Kirby", false, false, CatalogBrowser.Sort.CATALOG));
		assertEquals(List.of(ANVIL, GOLD, BALLOON, BACKFLIP, STRETCH_SNAP, BATCH01_BANK_SHOT, BATCH01_BOWLING_SPLIT,
				FULL_0899_DOMINO_BRIDGE_COLLAPSE), find("", Set.of("Physics"), "", false, false, CatalogBrowser.Sort.CATALOG));
		assertEquals(List.of(GOLD, BALLOON), find("", Set.of(), "", true, false, CatalogBrowser.Sort.CATALOG));
		assertEquals(List.of(BALLOON), find("", Set.of("Physics"), "", true, true, CatalogBrowser.Sort.CATALOG));
		assertEquals(List.of(), find("no such style", Set.of(), "", false, false, CatalogBrowser.Sort.CATALOG));
	}

	@Test
	void eachOrderSortsTheMatches() {
		List<DeathAnimationConfig.Animation> catalog = find("", Set.of("Classic"), "", false, false, CatalogBrowser.Sort.CATALOG);
		assertEquals(catalog.stream().sorted(Comparator.comparing(a -> a.label)).toList(),
				find("", Set.of("Classic"), "", false, false, CatalogBrowser.Sort.NAME));
		assertEquals(catalog.reversed(), find("", Set.of("Classic"), "", false, false, CatalogBrowser.Sort.NEWEST));
	}

	@Test
	void everyListedCategoryAndFranchiseHasStylesAndPilotsAwaitReview() {
		for (String category : CatalogBrowser.CATEGORIES)
			assertEquals(false, find("", Set.of(category), "", false, false, CatalogBrowser.Sort.CATALOG).isEmpty(), category);
		assertEquals(List.of("Among Us", "Dragon Ball", "Five Nights at Freddy's", "Fortnite", "Fullmetal Alchemist",
				"Kirby", "Minecraft Servers", "Resident Evil", "Super Mario"), CatalogBrowser.sources());
		assertEquals("pending-world-review", CatalogBrowser.entry(PILOT_SHELL_GAME).reviewStatus());
		assertEquals("approved", CatalogBrowser.entry(GOLD).reviewStatus());
	}
}
