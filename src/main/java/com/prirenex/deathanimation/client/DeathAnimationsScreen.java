/*
 * Builds a four-tab client settings screen for death animations on a fixed 854 by 480 design
 * canvas, which is scaled uniformly and centred on the real window. A change of tab, page, filter,
 * search or toggle first updates fields and then calls method_41843 to rebuild every widget. That
 * re-enters method_25426, which also drops the cached catalog query. Rendering pushes a
 * translate-and-scale pose so panel art and widgets share design coordinates, and each mouse event
 * is mapped back into that space. Most config edits are saved at once; slider saves wait for
 * release, focus loss, a rebuild or closing.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.joml.Matrix3x2fStack;

/** Tabbed, adaptively scaled settings menu for death animations. */
@Environment(EnvType.CLIENT)
public class DeathAnimationsScreen extends class_437 {
	/**
	 * Every layout coordinate below is in this design canvas. The panel sits at (69, 30), so 69 +
	 * 716 + 69 = 854 and 30 + 420 + 30 = 480 centre it both ways.
	 */
	private static final int DESIGN_WIDTH = 854, DESIGN_HEIGHT = 480;
	private static final int PANEL_WIDTH = 716, PANEL_HEIGHT = 420;
	/**
	 * Colors are packed ARGB ints, passed straight to the fill and text calls.
	 */
	private static final int MUTED = -7164235, TEXT = -1509900, TEAL = -12396847;
	private static final int EMBER = -24508;
	/**
	 * May be null; closing then hands null to method_1507, so no screen stays open.
	 */
	private final class_437 parent;
	/**
	 * tab picks the page (0 animations, 1 persistence, 2 effects, 3 keybinds), and animationPage
	 * indexes six-slot pages of the catalog. Both live on fields, so they survive rebuilds that
	 * recreate only the widgets.
	 */
	private int tab, animationPage;
	/**
	 * uiScale and the two offsets map design space to screen space as screen = offset + design *
	 * uiScale, and they are recomputed on each init.
	 */
	private float uiScale = 1f;
	private double uiOffsetX, uiOffsetY;
	/**
	 * All three lists are refilled on each init. visibleCards feeds hover hit-testing and card
	 * drawing, settingSliders lets pending slider edits be saved before the sliders are dropped,
	 * and favouriteButtons drives the custom star tooltip.
	 */
	private final List<Card> visibleCards = new ArrayList<>();
	private final List<SettingSlider> settingSliders = new ArrayList<>();
	private final List<FavouriteButton> favouriteButtons = new ArrayList<>();
	/**
	 * hoveredCard holds the key of the card under the mouse ("random" or an enum name).
	 * randomPreview is the animation the random card's hover picked, and its VIEW button reuses
	 * it.
	 */
	private String hoveredCard;
	private DeathAnimationConfig.Animation randomPreview;
	/**
	 * waitingForKeybind is "menu" or "preview" while a key capture is pending and null otherwise.
	 * searchQuery keeps the text because the search field itself is recreated on every rebuild.
	 */
	private String waitingForKeybind, searchQuery = "";
	private class_342 searchField;
	/**
	 * drawer is 0 for the card catalog and 1 for the filter drawer; sourcePage pages the category
	 * or franchise buttons inside the drawer.
	 */
	private int drawer, sourcePage;
	/**
	 * Insertion-ordered, so selectedFilter reports the first category chosen; chooseFilter leaves
	 * at most one entry in it.
	 */
	private final Set<String> categories = new LinkedHashSet<>();
	private String sourceFilter = "";
	/**
	 * filterSources switches the drawer between the category list (false) and the franchise list
	 * (true).
	 */
	private boolean favouritesOnly, enabledOnly, filterSources;
	private CatalogBrowser.Sort sort = CatalogBrowser.Sort.CATALOG;
	/**
	 * Result of the current catalog query, or null when it must be recomputed. method_25426 nulls
	 * it, so each rebuild computes it once and every frame until the next rebuild reuses it.
	 */
	private List<DeathAnimationConfig.Animation> cachedMatches;

	public DeathAnimationsScreen() { this(null); }
	public DeathAnimationsScreen(class_437 parent) {
		super(class_2561.method_43470("Death Animations +")); this.parent = parent;
	}

	/**
	 * Runs on first open, on resize and on every method_41843 rebuild.
	 */
	@Override protected void method_25426() {
		// Must run before settingSliders is cleared, or a drag edit already applied in memory
		// would never be saved with the old slider objects gone.
		flushSliderChanges();
		settingSliders.clear();
		cachedMatches = null;
		// For a 1708 by 1200 window, uiScale = min(2, 2.5) = 2, uiOffsetX = (1708 - 1708) / 2 = 0
		// and uiOffsetY = (1200 - 960) / 2 = 120.
		uiScale = Math.min((float)field_22789/DESIGN_WIDTH, (float)field_22790/DESIGN_HEIGHT);
		uiOffsetX = (field_22789 - DESIGN_WIDTH * uiScale) / 2d;
		uiOffsetY = (field_22790 - DESIGN_HEIGHT * uiScale) / 2d;
		// Widgets are cleared together with the local lists, so no stale card or button survives
		// into the new layout.
		method_37067(); visibleCards.clear(); favouriteButtons.clear();
		// Panel origin in design space; method_25394 uses the same values when drawing the panel
		// art.
		int x = 69, y = 30;
		int tabY = y + 60, tabW = 156, tabX = x + 22;
		method_37063(styled("ANIMATIONS", () -> switchTab(0), tabX, tabY, tabW, 30, TEAL, () -> tab == 0, null, null));
		method_37063(styled("PERSISTENCE", () -> switchTab(1), tabX + 168, tabY, tabW, 30, -9713409, () -> tab == 1, null, null));
		method_37063(styled("EFFECTS", () -> switchTab(2), tabX + 336, tabY, tabW, 30, -26040, () -> tab == 2, null, null));
		method_37063(styled("KEYBINDS", () -> switchTab(3), tabX + 504, tabY, tabW, 30, -3765249, () -> tab == 3, null, null));
		// The gear button opens the effects tab and is highlighted on either settings tab. Render
		// paints drawGearIcon over it after the widgets, hiding its text glyph.
		method_37063(styled("\u2699", () -> switchTab(2), x + PANEL_WIDTH - 48, y + 16, 28, 28, -7231320, () -> tab == 1 || tab == 2, null, null));
		if (tab == 0) buildAnimationCards(x, y);
		if (tab == 1) buildPersistenceControls(x, y);
		if (tab == 2) buildEffectControls(x, y);
		if (tab == 3) buildKeybindControls(x, y);
		// Reset is offered only on the two settings tabs. Their footer text starts at offset 232
		// to clear this 194-wide button.
		if (tab == 1 || tab == 2) {
			StyledButton reset = styled("RESET ALL SETTINGS",
					this::resetAllSettings, x + 24, y + PANEL_HEIGHT - 44,
					194, 30, -33925, () -> false, null, null);
			reset.method_47400(class_7919.method_47407(class_2561.method_43470(
					"Restore all mod options, animation selections and favourites to their defaults.")));
			method_37063(reset);
		}
		// DONE closes through method_25419, which saves sliders and returns to the parent screen.
		method_37063(styled("DONE", this::method_25419, x + PANEL_WIDTH - 116,
				y + PANEL_HEIGHT - 44, 92, 30, 0, () -> false, null, null));
	}

	/**
	 * Adapts a Runnable into a StyledButton press. selected draws the accent highlight, and a
	 * non-null on turns the button into an ON/OFF toggle whose text is read at draw time.
	 */
	private StyledButton styled(String label, Runnable action, int x, int y, int w, int h, int accent,
			FlagGetter selected, FlagGetter on, FlagSetter setter) {
		return new StyledButton(x, y, w, h, class_2561.method_43470(label), b -> action.run(),
				accent, selected, on, setter);
	}

	/**
	 * Leaving a tab drops the hover preview and any pending key capture before the rebuild, so a
	 * capture cannot complete on another tab.
	 */
	private void switchTab(int active) {
		clearHover(); waitingForKeybind = null;
		tab = active; method_41843();
	}

	/**
	 * Lays out the catalog tab: drawer and sort buttons, then either the filter drawer or a 3 by 2
	 * page of cards with their controls, plus the search field, pagination and the random-pool
	 * button.
	 */
	private void buildAnimationCards(int x, int y) {
		List<DeathAnimationConfig.Animation> styles = matchingAnimations();
		method_37063(styled(drawer == 1 ? "< CATALOG" : "FILTERS",
				() -> openDrawer(drawer == 1 ? 0 : 1), x + 22, y + 98, 104, 22,
				TEAL, () -> drawer == 1, null, null));
		// The switch has no default, so it names every Sort constant. A click moves to the next
		// constant in declaration order, wraps to the first, and resetBrowse returns to page one.
		method_37063(styled("ORDER: " + switch (sort) {
			case CATALOG -> "DEFAULT";
			case NAME -> "A-Z";
			case NEWEST -> "NEWEST";
		}, () -> { sort = CatalogBrowser.Sort.values()[(sort.ordinal() + 1)
				% CatalogBrowser.Sort.values().length]; resetBrowse(); },
				x + 134, y + 98, 132, 22, TEAL, () -> false, null, null));
		// In the drawer no cards are built, so visibleCards stays empty and hover tracking finds
		// nothing.
		if (drawer == 1) { buildFilters(x, y); return; }
		// The first slot of the first page is always the "random" card
		int entries = 1 + styles.size(), pages = (entries + 5) / 6;
		// The list is shifted by one for the random slot. With 13 styles, entries = 14 and pages =
		// (14 + 5) / 6 = 3. An empty result still gives pages = 1, so the clamp range 0 to pages -
		// 1 is never inverted. The clamp also pulls the page back when a filter shrinks the list.
		animationPage = Math.clamp(animationPage, 0, pages - 1);
		int first = animationPage * 6;
		// On page index 2 of that example first = 12, so only indices 12 and 13 (styles 11 and 12)
		// are shown.
		for (int i = 0; i < 6 && first + i < entries; i++) {
			int index = first + i; boolean surprise = index == 0;
			var animation = surprise ? null : styles.get(index - 1);
			// Slot i sits in column i % 3 and row i / 3. Cards are 210 wide on a 224 pitch and 86
			// tall on a 98 pitch; i = 4 lands at x + 246, y + 230.
			int column = i % 3, row = i / 3, cardX = x + 22 + column * 224, cardY = y + 132 + row * 98;
			int accent = surprise ? EMBER : accent(animation);
			Card card = new Card(surprise ? "random" : animation.name(),
					cardX, cardY, 210, 86, animation, surprise, accent);
			visibleCards.add(card);
			if (!surprise) {
				// The star sits in the card's top-right corner, 24 in from its right edge.
				FavouriteButton favourite = new FavouriteButton(cardX + 210 - 24, cardY + 6, animation);
				favouriteButtons.add(favourite); method_37063(favourite);
			}
			// The random card's toggle flips randomMode without a rebuild; its label and highlight
			// still follow because the on and selected getters are read when drawing. Other cards
			// rebuild after toggling, since the enabled set feeds the catalog query.
			method_37063(styled(onOff(surprise ? DeathAnimationConfig.INSTANCE.randomMode
					: DeathAnimationConfig.INSTANCE.isEnabled(animation)), () -> {
				if (surprise) DeathAnimationConfig.INSTANCE.randomMode = !DeathAnimationConfig.INSTANCE.randomMode;
				else { DeathAnimationConfig.INSTANCE.setEnabled(animation,
						!DeathAnimationConfig.INSTANCE.isEnabled(animation)); clearHover(); method_41843(); }
				DeathAnimationConfig.INSTANCE.save();
			}, cardX + 150, cardY + 54, 52, 24, accent,
					() -> surprise && DeathAnimationConfig.INSTANCE.randomMode,
					() -> surprise ? DeathAnimationConfig.INSTANCE.randomMode
							: DeathAnimationConfig.INSTANCE.isEnabled(animation), null));
			// On the random card, VIEW plays the animation already shown in its hover preview if
			// there is one, and otherwise a fresh pick among enabled styles. With none enabled,
			// nothing plays.
			method_37063(styled("VIEW", () -> {
				var target = surprise ? randomPreview : animation;
				if (surprise && target == null) { var enabled = ReleaseProfile.animations().stream()
						.filter(DeathAnimationConfig.INSTANCE::isEnabled).toList();
					if (!enabled.isEmpty()) target = enabled.get(ThreadLocalRandom.current()
							.nextInt(enabled.size())); }
				// method_25419 restores the parent screen, so method_1507(null) follows to leave
				// no screen open before the preview starts.
				if (target != null) { method_25419(); class_310.method_1551().method_1507(null); DeathEffectController.playPreview(target); }
			}, cardX + 80, cardY + 54, 62, 24, accent, () -> false, null, null));
		}
		int footerY = y + 338;
		// The field is recreated on each rebuild and refilled from searchQuery.
		searchField = new class_342(field_22793, x + 274, footerY, 300, 28, class_2561.method_43470("Search death animations"));
		searchField.method_1880(48); searchField.method_47404(class_2561.method_43470("Search " +
				ReleaseProfile.animations().size() + " styles..."));
		searchField.method_1852(searchQuery);
		// Text equal to the stored query is ignored. The rebuild reassigns this.searchField, so
		// the focus call lands on the new field and typing continues without a click.
		searchField.method_1863(value -> {
			if (value.equals(searchQuery)) return;
			searchQuery = value; animationPage = 0; clearHover(); method_41843(); method_25395(searchField);
		});
		method_37063(searchField);
		method_37063(styled("CLEAR ALL", this::clearFilters, x + 586, footerY, 106, 28,
				TEAL, () -> false, null, null));
		method_37063(styled("<", () -> { if (animationPage > 0) { animationPage--; clearHover(); method_41843(); } },
				x + 24, footerY, 34, 28, TEAL, () -> false, null, null));
		// Holds up to 5 characters and shows the one-based page number.
		class_342 pageField = new class_342(field_22793, x + 66, footerY, 48, 28, class_2561.method_43470("Page number"));
		pageField.method_1880(5); pageField.method_1852(Integer.toString(animationPage + 1));
		method_37063(pageField);
		// GO reads the field as a one-based page, so typing 7 with 3 pages clamps to index 2. Text
		// that is not a number leaves the page unchanged, and the rebuild then resets the field to
		// the current page.
		method_37063(styled("/ " + pages + " GO", () -> {
			try { animationPage = Math.clamp(Integer.parseInt(pageField.method_1882()) - 1, 0, pages - 1); }
			catch (NumberFormatException ignored) {}
			clearHover(); method_41843();
		}, x + 120, footerY, 78, 28, TEAL, () -> false, null, null));
		method_37063(styled(">", () -> {
			if (animationPage + 1 < pages) { animationPage++; clearHover(); method_41843(); }
		}, x + 206, footerY, 34, 28, TEAL, () -> false, null, null));
		// NONE is kept out of the random pool. With nothing left, the button is inactive and
		// StyledButton draws its dim style.
		List<DeathAnimationConfig.Animation> applicable = styles.stream()
				.filter(animation -> animation != DeathAnimationConfig.Animation.NONE).toList();
		StyledButton apply = styled("USE THESE " + applicable.size() + " FOR RANDOM",
				() -> { DeathAnimationConfig.INSTANCE.useForRandom(applicable); clearHover(); method_41843(); },
				x + 24, y + 376, 254, 30, EMBER, () -> false, null, null);
		apply.field_22763 = !applicable.isEmpty(); method_37063(apply);
	}

	/**
	 * Copies of the favourite and enabled collections go to the query as hash sets. The result
	 * stays cached until the next rebuild.
	 */
	private List<DeathAnimationConfig.Animation> matchingAnimations() {
		if (cachedMatches != null) return cachedMatches;
		var config = DeathAnimationConfig.INSTANCE;
		cachedMatches = CatalogBrowser.matching(searchQuery, categories, sourceFilter,
				favouritesOnly, enabledOnly, sort, new HashSet<>(config.favourites), new HashSet<>(config.enabledAnimations));
		return cachedMatches;
	}

	/**
	 * Shared by sorting and favouriting: go back to page one, drop the hover preview and rebuild.
	 */
	private void resetBrowse() { animationPage = 0; clearHover(); method_41843(); }
	/**
	 * Clears the search and every filter but keeps the sort order and the drawer state.
	 */
	private void clearFilters() { searchQuery = ""; sourceFilter = ""; categories.clear();
		enabledOnly = favouritesOnly = false; sourcePage = 0; resetBrowse(); }
	private void openDrawer(int value) { clearHover(); drawer = value; method_41843(); }
	/**
	 * Label for the active filter, checked in this order: franchise, first category, favourites,
	 * enabled, then all.
	 */
	private String selectedFilter() { return !sourceFilter.isBlank() ? sourceFilter
			: !categories.isEmpty() ? categories.iterator().next()
			: favouritesOnly ? "Favourites" : enabledOnly ? "Enabled" : "All animations"; }
	/**
	 * A chosen filter replaces all others, and a null category or source clears that part. The
	 * search is emptied, and the drawer closes back to page one of the catalog.
	 */
	private void chooseFilter(String category, String source, boolean favourites, boolean enabled) {
		categories.clear();
		if (category != null) categories.add(category);
		sourceFilter = source == null ? "" : source;
		favouritesOnly = favourites; enabledOnly = enabled; searchQuery = ""; drawer = 0; animationPage = 0;
		clearHover(); method_41843();
	}
	/**
	 * Shows categories or franchises as paged buttons, each with the number of animations it alone
	 * matches, plus shortcuts for all, favourites and enabled.
	 */
	private void buildFilters(int x, int y) {
		method_37063(styled("CATEGORIES", () -> { filterSources = false; sourcePage = 0; method_41843(); },
				x + 24, y + 134, 210, 24, TEAL, () -> !filterSources, null, null));
		method_37063(styled("FRANCHISES", () -> { filterSources = true; sourcePage = 0; method_41843(); },
				x + 248, y + 134, 210, 24, TEAL, () -> filterSources, null, null));
		method_37063(styled("ALL ANIMATIONS", () -> chooseFilter(null, null, false, false),
				x + 472, y + 134, 220, 24, EMBER, () -> false, null, null));
		List<String> values = filterSources ? CatalogBrowser.sources() : CatalogBrowser.CATEGORIES;
		// Categories show 15 per page (five rows of three) and franchises 12 (four rows). For 40
		// categories, pages = (40 + 14) / 15 = 3. The max keeps at least one page for an empty
		// list, so the clamp below stays valid.
		int size = filterSources ? 12 : 15, pages = Math.max(1, (values.size() + size - 1) / size);
		sourcePage = Math.clamp(sourcePage, 0, pages - 1);
		for (int index = 0; index < size && sourcePage * size + index < values.size(); index++) {
			String value = values.get(sourcePage * size + index);
			// Each count runs a query with only this category or franchise, no search and no
			// favourite or enabled limit, so it does not change with the current filters. One
			// query runs per button on every rebuild.
			int cardCount = CatalogBrowser.matching("", filterSources ? Set.of() : Set.of(value),
					filterSources ? value : "", false, false, CatalogBrowser.Sort.CATALOG, Set.of(),
					Set.of()).size();
			// Names are trimmed to 164 pixels before the count is appended; the highlight marks
			// the filter now in use.
			method_37063(styled(field_22793.method_27523(value, 164) + " (" + cardCount + ")",
					() -> chooseFilter(filterSources ? null : value, filterSources ? value : null, false, false),
					x + 24 + index % 3 * 224, y + 168 + index / 3 * 34, 210, 29, TEAL,
					() -> filterSources ? sourceFilter.equals(value) : categories.contains(value), null, null));
		}
		// The arrows wrap: from page index 0 of 3, the left arrow gives (0 + 3 - 1) % 3 = 2. The
		// middle button only shows the page and does nothing.
		if (pages > 1) { method_37063(styled("<", () -> { sourcePage = (sourcePage + pages - 1) % pages; method_41843(); },
				x + 24, y + 310, 40, 24, TEAL, () -> false, null, null));
			method_37063(styled(sourcePage + 1 + " / " + pages, () -> {}, x + 72, y + 310,
					90, 24, TEAL, () -> false, null, null));
			method_37063(styled(">", () -> { sourcePage = (sourcePage + 1) % pages; method_41843(); },
					x + 170, y + 310, 40, 24, TEAL, () -> false, null, null)); }
		method_37063(styled("FAVOURITES", () -> chooseFilter(null, null, true, false),
				x + 24, y + 340, 210, 30, EMBER, () -> favouritesOnly, null, null));
		method_37063(styled("ENABLED", () -> chooseFilter(null, null, false, true),
				x + 248, y + 340, 210, 30, TEAL, () -> enabledOnly, null, null));
		method_37063(styled("BACK", () -> openDrawer(0), x + 472, y + 340, 220, 30,
				TEAL, () -> false, null, null));
	}

	private String onOff(boolean on) { return on ? "ON" : "OFF"; }

	/**
	 * Builds two flag toggles, a radio pair for whose deaths are animated, and two integer sliders
	 * bound to config fields.
	 */
	private void buildPersistenceControls(int x, int y) {
		DeathAnimationConfig c = DeathAnimationConfig.INSTANCE;
		addSetting(x + 24, y + 136, 322, "Keep effects after death", "Let visual effects remain in the world",
				() -> c.persistEffects, value -> c.persistEffects = value, TEAL);
		addSetting(x + 370, y + 136, 322, "Remove previous effect", "Clear older effects when a new one starts",
				() -> c.removePrevious, value -> c.removePrevious = value, -9713409);
		// The two visibility buttons act as a radio pair: each is highlighted when
		// DeathVisibility.orDefault of the stored value equals it.
		var mineButton = styled(DeathVisibility.MY_KILLS.label, () -> setDeathVisibility(DeathVisibility.MY_KILLS),
				x + 24 + 262, y + 252 - 30, 196, 28, TEAL,
				() -> DeathVisibility.orDefault(c.deathVisibility) == DeathVisibility.MY_KILLS, null, null);
		mineButton.method_47400(class_7919.method_47407(class_2561.method_43470("Animate only players whose deaths are attributed to you. Your own deaths and unknown killers are skipped. Previews still work.")));
		method_37063(mineButton);
		var everyoneButton = styled(DeathVisibility.EVERYONE_NEARBY.label,
				() -> setDeathVisibility(DeathVisibility.EVERYONE_NEARBY), x + 24 + 468, y + 252 - 30,
				188, 28, EMBER, () -> DeathVisibility.orDefault(c.deathVisibility)
						== DeathVisibility.EVERYONE_NEARBY, null, null);
		everyoneButton.method_47400(class_7919.method_47407(class_2561.method_43470("Animate all detected deaths nearby, including your own. More simultaneous animations may cause lag or FPS drops.")));
		method_37063(everyoneButton);
		// Duration is held between 2 and 60 seconds and the effect cap between 1 and 24. The
		// slider clamps the stored value only when reading it.
		addSettingSlider(x + 24, y + 306, "EFFECT DURATION", " sec", 2, 60,
				() -> c.durationSeconds, value -> c.durationSeconds = value, EMBER);
		addSettingSlider(x + 370, y + 306, "MAX EFFECTS", " effects", 1, 24,
				() -> c.maxPersistentEffects, value -> c.maxPersistentEffects = value, -7496705);
	}

	/**
	 * Saves and rebuilds at once, so the button highlight and the hint line drawn in
	 * drawSettingsRows follow the choice.
	 */
	private void setDeathVisibility(DeathVisibility visibility) {
		DeathAnimationConfig.INSTANCE.deathVisibility = visibility;
		DeathAnimationConfig.INSTANCE.save(); method_41843();
	}

	/**
	 * Builds seven flag toggles in two columns on a 58 pixel row pitch, then a playback-speed
	 * button in the last free cell.
	 */
	private void buildEffectControls(int x, int y) {
		DeathAnimationConfig c = DeathAnimationConfig.INSTANCE;
		addSetting(x + 24, y + 132, 322, "Death animations", "Enable or disable all styles",
				() -> c.enabled, value -> c.enabled = value, TEAL);
		addSetting(x + 370, y + 132, 322, "Visual effects", "Particles and decorative trails",
				() -> c.visualEffects, value -> c.visualEffects = value, -8734465);
		addSetting(x + 24, y + 190, 322, "Animation sounds", "Play local sound effects",
				() -> c.sounds, value -> c.sounds = value, EMBER);
		addSetting(x + 370, y + 190, 322, "Cinematic effects", "More trails and small details",
				() -> c.cinematicEffects, value -> c.cinematicEffects = value, -3765249);
		addSetting(x + 24, y + 248, 322, "Red death tint", "Red flash with any death style",
				() -> c.redDeathTint, value -> c.redDeathTint = value, -42650);
		addSetting(x + 370, y + 248, 322, "Hide corpse shadows", "Remove the circle under dead bodies",
				() -> c.hideCorpseShadows, value -> c.hideCorpseShadows = value, -6901830);
		addSetting(x + 24, y + 306, 322, "Debris physics", "Collision, gravity, and quiet rest",
				() -> c.physicsDebris, value -> c.physicsDebris = value, -8275713);
		// Cycles to the next preset speed, wrapping back to the slowest
		method_37063(styled(String.format(Locale.ROOT, "%.2fx", c.animationSpeed), () -> {
			// From 1.0 the loop stops at index 3, so the speed becomes 1.25. From 2.0 it runs to
			// 6, and 6 % 6 wraps to 0.5. A value between presets, such as 0.6, moves up to 0.75.
			// The 0.01 margin absorbs float error in a stored preset.
			float[] speeds = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
			int index = 0;
			while (index < speeds.length && speeds[index] <= c.animationSpeed + 0.01f) index++;
			c.animationSpeed = speeds[index % speeds.length]; c.save(); method_41843();
		}, x + 370 + 246, y + 306 + 19, 62, 28, EMBER,
				() -> false, null, null));
	}

	/**
	 * Two capture buttons show the current key, or PRESS KEY while capturing. The reset button
	 * also cancels any pending capture.
	 */
	private void buildKeybindControls(int x, int y) {
		int buttonX = x + 24 + 322 - 96;
		method_37063(styled(keyButtonLabel("menu"), () -> beginKeybindCapture("menu"), buttonX, y + 169,
				82, 30, TEAL, () -> false, null, null));
		method_37063(styled(keyButtonLabel("preview"), () -> beginKeybindCapture("preview"),
				x + 370 + 322 - 96, y + 169, 82, 30, EMBER, () -> false, null, null));
		StyledButton reset = styled("RESET ALL KEYBINDS", () -> { waitingForKeybind = null;
			DeathanimationClient.resetKeybinds(); method_41843(); },
				x + 24, y + 310, 220, 30, -3765249, () -> false, null, null);
		reset.method_47400(class_7919.method_47407(class_2561.method_43470("Restore Open Menu to O and Preview to P.")));
		method_37063(reset);
	}

	/**
	 * Resets the config and every browse field, sort and drawer included, before a single rebuild;
	 * the current tab is kept.
	 */
	private void resetAllSettings() {
		clearHover(); waitingForKeybind = null;
		DeathAnimationConfig.resetToDefaults();
		searchQuery = ""; sourceFilter = ""; categories.clear();
		favouritesOnly = enabledOnly = false; animationPage = sourcePage = drawer = 0;
		sort = CatalogBrowser.Sort.CATALOG; method_41843();
	}

	/**
	 * The slider is also kept in settingSliders so flushSliderChanges can save it later.
	 */
	private void addSettingSlider(int x, int y, String label, String unit, int minimum, int maximum,
			IntSupplier getter, IntConsumer setter, int accent) {
		SettingSlider slider = new SettingSlider(x, y, label, unit, minimum, maximum, getter, setter, accent);
		settingSliders.add(slider); method_37063(slider);
	}

	/**
	 * Only sliders marked dirty write the config.
	 */
	private void flushSliderChanges() { for (SettingSlider slider : settingSliders) slider.saveIfChanged(); }

	/**
	 * The key strings are "menu" and "preview"; any other string falls through to the preview
	 * binding.
	 */
	private String keyButtonLabel(String keybind) {
		if (keybind.equals(waitingForKeybind)) return "PRESS KEY";
		return (keybind.equals("menu") ? DeathanimationClient.OPEN_MENU : DeathanimationClient.PREVIEW)
				.method_16007().getString();
	}

	private void beginKeybindCapture(String keybind) { waitingForKeybind = keybind; method_41843(); }

	/**
	 * The toggle's text comes from the getter each frame. A click inverts the flag, saves at once
	 * and rebuilds.
	 */
	private void addSetting(int x, int y, int w, String title, String description, FlagGetter getter,
			FlagSetter setter, int accent) {
		method_37063(styled(onOff(getter.get()), () -> {
			setter.set(!getter.get()); DeathAnimationConfig.INSTANCE.save(); method_41843();
		}, x + w - 76, y + 19, 62, 28, accent, () -> false, getter, setter));
	}

	@FunctionalInterface @Environment(EnvType.CLIENT) private interface FlagGetter { boolean get(); }
	@FunctionalInterface @Environment(EnvType.CLIENT) private interface FlagSetter { void set(boolean value); }

	/**
	 * A config-bound integer slider whose position is a 0..1 fraction of its range. The value
	 * snaps to whole numbers and is written to the config as it moves. Saving is deferred through
	 * the dirty flag until release, focus loss, a key step, a rebuild or the screen closing.
	 */
	@Environment(EnvType.CLIENT)
	private final class SettingSlider extends class_357 {
		private final String label, unit;
		private final int minimum, maximum, accent;
		private final IntSupplier getter;
		private final IntConsumer setter;
		private boolean dirty;

		SettingSlider(int x, int y, String label, String unit, int minimum, int maximum,
				IntSupplier getter, IntConsumer setter, int accent) {
			// Starting fraction: for a 2 to 60 range with 31 stored, (31 - 2) / 58 = 0.5. Stored
			// values outside the range pin to an end.
			super(x, y, 322, 52, class_2561.method_43473(),
					(Math.clamp(getter.getAsInt(), minimum, maximum) - minimum) / (double)(maximum - minimum));
			this.label = label; this.unit = unit; this.minimum = minimum; this.maximum = maximum;
			this.getter = getter; this.setter = setter; this.accent = accent; method_25346();
			method_47400(class_7919.method_47407(class_2561.method_43470("Drag or use Left/Right. "
					+ minimum + "-" + maximum + unit + ".")));
		}

		/**
		 * Rounds the fraction to the nearest whole step: 0.5 on 2 to 60 gives 2 + round(29.0) =
		 * 31.
		 */
		private int selected() { return minimum + (int) Math.round(field_22753 * (maximum - minimum)); }
		@Override protected void method_25346() { method_25355(class_2561.method_43470(label + ": " + selected() + unit)); }
		/**
		 * Snaps the fraction back onto the chosen integer so the knob rests on a step. The config
		 * is written only when the integer actually changes, and the slider is then marked dirty
		 * for a later save.
		 */
		@Override protected void method_25344() {
			int next = selected(); field_22753 = (next - minimum) / (double)(maximum - minimum);
			if (getter.getAsInt() != next) { setter.accept(next); dirty = true; }
		}

		void saveIfChanged() { if (dirty) { DeathAnimationConfig.INSTANCE.save(); dirty = false; } }

		/**
		 * A drag ends on release, so any pending change is saved here.
		 */
		@Override public boolean method_25406(class_11909 event) {
			boolean handled = super.method_25406(event); saveIfChanged(); return handled;
		}

		/**
		 * Saves before the focus change is passed on, so tabbing away does not leave an edit
		 * unsaved.
		 */
		@Override public void method_25365(boolean focused) {
			if (!focused) { saveIfChanged(); }
			super.method_25365(focused);
		}

		// Left/Right step by one, Home/End jump to the bounds
		@Override public boolean method_25404(class_11908 event) {
			// Keys act only while the slider is active. Left from 31 gives 30, and a step past a
			// bound is clamped, so Right at 60 stays 60. The save then runs at once if the step
			// changed the value.
			if (field_22763 && (event.comp_4795() == 263 || event.comp_4795() == 262
					|| event.comp_4795() == 268 || event.comp_4795() == 269)) {
				int next = event.comp_4795() == 268 ? minimum : event.comp_4795() == 269 ? maximum
						: selected() + (event.comp_4795() == 263 ? -1 : 1);
				method_25347((Math.clamp(next, minimum, maximum) - minimum) / (double)(maximum - minimum));
				saveIfChanged(); return true;
			}
			return super.method_25404(event);
		}

		/**
		 * Draws label and reading on top, then the track, the filled part up to the knob and the
		 * knob itself, with both bounds printed beneath.
		 */
		@Override public void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
			int x = method_46426(), y = method_46427(), w = method_25368(); boolean focused = method_25367();
			gradient(g, x, y, w, field_22759, focused ? -14073012 : -14929093, -15654102);
			outline(g, x, y, w, field_22759, focused ? accent : -13282468);
			g.method_27535(field_22793, class_2561.method_43470(label), x + 12, y + 9, TEXT);
			String reading = selected() + unit;
			g.method_27535(field_22793, class_2561.method_43470(reading),
					x + w - 12 - field_22793.method_1727(reading), y + 9, accent);
			// The knob travels over w - 8 pixels, so on a 322-wide slider a 0.5 fraction puts it
			// 157 pixels in.
			int knob = x + (int) Math.round(field_22753 * (w - 8));
			drawRounded(g, x + 4, y + 30, w - 8, 4, 2, -16247523);
			if (knob > x) g.method_25294(x + 4, y + 30, knob + 4, y + 34, accent);
			drawRounded(g, knob, y + 26, 8, 12, 2, focused ? TEXT : accent);
			g.method_25303(field_22793, Integer.toString(minimum), x + 6, y + 41, MUTED);
			String end = Integer.toString(maximum);
			g.method_25303(field_22793, end, x + w - 6 - field_22793.method_1727(end), y + 41, MUTED);
		}
	}
	/**
	 * An 18 by 18 toggle that flips the animation's favourite status and then rebuilds from page
	 * one, because favourites feed both the favourites filter and the query. Its face is painted
	 * pixel by pixel from the STAR grid.
	 */
	@Environment(EnvType.CLIENT)
	private final class FavouriteButton extends class_4185 {
		private final DeathAnimationConfig.Animation animation;
		private static final String[] STAR = {
			".....#.....", "....###....", "....###....", "###########",
			".#########.", "..#######..", "..#######..", ".####.####.",
			".###...###.", "##.......##"
		};
		FavouriteButton(int x, int y, DeathAnimationConfig.Animation animation) {
			super(x, y, 18, 18, class_2561.method_43470("Favourite " + animation.label), button -> {
				DeathAnimationConfig.INSTANCE.toggleFavourite(animation); resetBrowse();
			}, class_4185.field_40754);
			this.animation = animation;
		}
		@Override protected void method_75752(class_332 g, int mouseX, int mouseY, float delta) {
			// Favourites are stored by enum name. A star that is not a favourite still changes its
			// outline on hover.
			boolean favourite = DeathAnimationConfig.INSTANCE.favourites.contains(animation.name());
			int outline = favourite ? -10916 : method_25367() ? -662605 : -6639433;
			int fill = favourite ? -14275 : -15390670;
			// Each '#' becomes one pixel at offset (3 + x, 4 + y). A cell is an edge if it lies on
			// the grid border or any of its four neighbours is not '#', and takes the outline
			// color; inner cells take the fill. The border checks come first, so the neighbour
			// reads stay inside the grid.
			for (int y = 0; y < STAR.length; y++) for (int x = 0; x < STAR[y].length(); x++)
				if (STAR[y].charAt(x) == '#') { boolean edge = y == 0 || y == STAR.length - 1 || x == 0 || x == 10
					|| STAR[y - 1].charAt(x) != '#' || STAR[y + 1].charAt(x) != '#'
					|| STAR[y].charAt(x - 1) != '#' || STAR[y].charAt(x + 1) != '#';
					g.method_25294(method_46426() + 3 + x, method_46427() + 4 + y, method_46426() + 4 + x, method_46427() + 5 + y, edge ? outline : fill); }
		}
	}

	/**
	 * Also clears the controller's hover preview, so the scene does not outlive the card.
	 */
	private void clearHover() { hoveredCard = null; randomPreview = null; DeathEffectController.setHoverPreview(null); }

	/**
	 * Hit-tests visibleCards in design coordinates and changes the preview only when the hovered
	 * card changes. That early return keeps the random card's pick fixed while the mouse rests on
	 * it; otherwise a new pick would be drawn every frame.
	 */
	private void updateHover(double mouseX, double mouseY) {
		if (tab != 0) { clearHover(); return; }
		if (drawer == 1) { clearHover(); return; }
		Card card = null;
		for (Card current : visibleCards) if (mouseX >= current.x && mouseX < current.x + current.width
				&& mouseY >= current.y && mouseY < current.y + current.height) { card = current; break; }
		String nextHover = card == null ? null : card.key;
		if (Objects.equals(nextHover, hoveredCard)) return;
		hoveredCard = nextHover;
		if (card == null) { randomPreview = null; DeathEffectController.setHoverPreview(null); }
		else if (card.random) {
			// The random card previews a uniform pick among enabled styles, or nothing when none
			// are enabled.
			var enabled = ReleaseProfile.animations().stream().filter(DeathAnimationConfig.INSTANCE::isEnabled).toList();
			randomPreview = enabled.isEmpty() ? null : enabled.get(ThreadLocalRandom.current().nextInt(enabled.size()));
			DeathEffectController.setHoverPreview(randomPreview);
		}
		else { randomPreview = null; DeathEffectController.setHoverPreview(card.animation); }
	}

	/**
	 * Draws in three layers: the scaled panel and widgets, the live hover preview in raw screen
	 * pixels, then the star tooltip in screen space.
	 */
	@Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
		g.method_25294(0, 0, field_22789, field_22790, -1207563245);
		// Mouse position in design units: with uiScale 2 and uiOffsetY 120, screen (300, 420)
		// becomes (150, 150).
		double offsetMouseX = (mouseX - uiOffsetX) / uiScale;
		double offsetMouseY = (mouseY - uiOffsetY) / uiScale;
		updateHover(offsetMouseX, offsetMouseY);
		// Translate then scale, so a design point p lands at offset + p * uiScale, the same
		// mapping as screenX and screenY.
		Matrix3x2fStack pose = g.method_51448(); pose.pushMatrix();
		pose.translate((float) uiOffsetX, (float) uiOffsetY); pose.scale(uiScale, uiScale);
		int x = 69, y = 30;
		// Panel shadow, body, border and top accent strip
		drawRounded(g, x - 4, y + 5, PANEL_WIDTH + 8, PANEL_HEIGHT + 4, 10, 0x66000000);
		gradient(g, x, y, PANEL_WIDTH, PANEL_HEIGHT, -15191236, -15983579);
		outline(g, x, y, PANEL_WIDTH, PANEL_HEIGHT, -11371131);
		gradient(g, x + 1, y + 1, PANEL_WIDTH - 2, 3, -10690346, -23990);
		g.method_51427(new class_1799(class_1802.field_8814), x + 236, y + 16);
		g.method_27534(field_22793, class_2561.method_43470("DEATH ANIMATIONS +"), 437, y + 18, TEXT);
		g.method_27534(field_22793, class_2561.method_43470("CLIENT SIDE  \u2022  STYLE YOUR FINAL MOMENT"), 427, y + 39, MUTED);
		String tip = tab == 0 ? "HOVER TO PREVIEW     |     VIEW PLAYS A SCENE IN FRONT OF YOU"
				: tab == 1 ? "TUNE HOW LONG CLIENT EFFECTS STAY AROUND"
				: tab == 2 ? "PICK THE LOOK AND SOUND OF EACH DEATH"
				: waitingForKeybind == null ? "CLICK A BIND TO CHANGE IT     |     ESC CANCELS"
				: "PRESS A KEY FOR THE SELECTED ACTION     |     ESC CANCELS";
		if (tab != 0) g.method_27534(field_22793, class_2561.method_43470(tip), 427, y + 101, -4664621);
		else g.method_25303(field_22793, field_22793.method_27523(drawer == 1 ? "Choose one to see its animations"
				: selectedFilter() + "  |  " + matchingAnimations().size()
				+ " results", 382), x + 300, y + 105, MUTED);
		g.method_25294(x + 22, y + 120, x + PANEL_WIDTH - 22, y + 121, -13282982);
		// Cards are drawn only on the catalog view of tab 0. The empty-result hint reuses the
		// cached query.
		if (tab == 0) { if (drawer == 0) visibleCards.forEach(card -> drawCard(g, card));
			if (drawer == 0 && matchingAnimations().isEmpty()) g.method_25300(field_22793, "No matching styles. Try clearing filters.", 427, y + 260, MUTED);
			Card previewTarget = visibleCards.stream()
					.filter(card -> card.key.equals(hoveredCard)).findFirst().orElse(null);
			// The live preview is drawn in unscaled screen space
			pose.popMatrix();
			// The preview fills the card's 60 by 66 icon box, converted to rounded screen pixels.
			// Its scale never drops below 3, and drawing is clipped to that box between the two
			// scissor calls.
			if (previewTarget != null && DeathEffectController.previewAvatar() != null) {
				int screenLeft = screenX(previewTarget.x + 8), screenTop = screenY(previewTarget.y + 9);
				int screenRight = screenX(previewTarget.x + 68), screenBottom = screenY(previewTarget.y + 75);
				float previewScale = Math.max(3f, DeathSceneRenderer.previewZoom() * uiScale);
				g.method_44379(screenLeft, screenTop, screenRight, screenBottom);
				DeathSceneRenderer.previewBody(g, previewScale, screenLeft, screenTop, screenRight, screenBottom);
				DeathSceneRenderer.previewProps(g, previewScale, screenLeft, screenTop, screenRight, screenBottom);
				PreviewEffects.draw(g, DeathEffectController.hoverScene(), screenLeft, screenTop, screenRight, screenBottom);
				g.method_44380();
			}
			// Restores the design-space transform for the footer and the widgets.
			pose.pushMatrix(); pose.translate((float) uiOffsetX, (float) uiOffsetY); pose.scale(uiScale, uiScale);
		}
		else { drawSettingsRows(g, x, y); }
		// On tab 3 drawSettingsRows has drawn nothing, so these keybind cards are the only row
		// art.
		if (tab == 3) drawKeybindRows(g, x, y);
		String footer = tab == 0 ? drawer == 1 ? "PICK A CATEGORY OR FRANCHISE TO OPEN ITS ANIMATIONS"
				: "STAR TO FAVOURITE   |   HOVER PREVIEWS; VIEW PLAYS IN WORLD" : "SAVED ON THIS CLIENT";
		// For a hovered catalog animation, the footer shows its reference, else its collection,
		// else the default text. Entries awaiting world review get a REVIEW CANDIDATE prefix.
		var hovered = DeathEffectController.hoverScene();
		if (tab == 0 && hovered != null && AnimationCatalog.contains(hovered.animation)) {
			var recipe = AnimationCatalog.recipe(hovered.animation);
			footer = recipe.reference() == null || recipe.reference().isBlank() ? recipe.collection() == null
					? footer : hovered.animation.label + "  |  " + recipe.collection()
					: hovered.animation.label + "  |  " + recipe.reference();
			var entry = CatalogBrowser.entry(hovered.animation);
			if (entry != null && "pending-world-review".equals(entry.reviewStatus()))
				footer = "REVIEW CANDIDATE  |  " + footer;
		}
		// Footer width caps are 660 on tab 0, 540 on tab 3 and 344 on tabs 1 and 2.
		int footerOffset = tab == 1 || tab == 2 ? 232 : 24;
		int footerWidth = tab == 0 ? PANEL_WIDTH - 56 : tab == 3 ? PANEL_WIDTH - 176 : PANEL_WIDTH - 372;
		if (tab != 0 || drawer == 0) g.method_25303(field_22793, field_22793.method_27523(footer, footerWidth),
				x + footerOffset, y + (tab == 0 ? drawer == 0 ? PANEL_HEIGHT - 95 : 129 : 386),
				MUTED);
		// Widgets get the design-space mouse, so their hover checks line up with the scaled
		// layout.
		super.method_25394(g, (int) offsetMouseX, (int) offsetMouseY, delta);
		// The gear is painted after the widgets so it covers the gear button's glyph; then the
		// pose is popped.
		drawGearIcon(g, x + PANEL_WIDTH - 48, y + 16); pose.popMatrix();
		// Runs after the final pop and takes the raw mouse, so the tooltip is sized and placed in
		// screen pixels.
		drawFavouriteTooltip(g, mouseX, mouseY);
	}

	/**
	 * Finds the first hovered star and draws a wrapped tooltip beside the cursor.
	 */
	private void drawFavouriteTooltip(class_332 g, int mouseX, int mouseY) {
		FavouriteButton hovered = favouriteButtons.stream()
				.filter(button -> button.method_25367()).findFirst().orElse(null);
		if (hovered == null) return;
		String message = "Favourite " + hovered.animation.label;
		// The wrap width is 240, or the window width minus 16 if that is smaller, but at least 1.
		int tooltipWidth = Math.max(1, Math.min(240, field_22789 - 16));
		List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(message), tooltipWidth);
		int textWidth = lines.stream().mapToInt(field_22793::method_30880).max().orElse(0);
		int boxWidth = textWidth + 12, boxHeight = lines.size() * (field_22793.field_2000 + 1) + 10;
		int boxX = mouseX + 12, boxY = mouseY + 12;
		// A box that would pass the right or bottom edge flips to the cursor's other side. The
		// clamps then keep it 4 pixels inside the window, and the max stops the range inverting
		// when the box is wider than the window.
		if (boxX + boxWidth > field_22789 - 4) boxX = mouseX - boxWidth - 12;
		if (boxY + boxHeight > field_22790 - 4) boxY = mouseY - boxHeight - 12;
		boxX = Math.clamp(boxX, 4, Math.max(4, field_22789 - boxWidth - 4));
		boxY = Math.clamp(boxY, 4, Math.max(4, field_22790 - boxHeight - 4));
		drawRounded(g, boxX, boxY, boxWidth, boxHeight, 4, -267386864);
		outline(g, boxX, boxY, boxWidth, boxHeight, -10869907);
		for (int i = 0; i < lines.size(); i++) g.method_35720(field_22793, lines.get(i),
				boxX + 6, boxY + 5 + i * (field_22793.field_2000 + 1), -461569);
	}

	/**
	 * Draws the card background, accent strip and icon box, then a title of up to two lines and a
	 * description.
	 */
	private void drawCard(class_332 g, Card card) {
		boolean hovered = card.key.equals(hoveredCard);
		drawRounded(g, card.x, card.y, card.width, card.height, 6, -16247780);
		gradient(g, card.x + 1, card.y + 1, card.width - 2, card.height - 2,
				hovered ? -14665405 : -15259342, -15589078);
		outline(g, card.x, card.y, card.width, card.height, hovered ? card.accent : -13809840);
		gradient(g, card.x + 1, card.y + 1, card.width - 2, 2, card.accent, shade(card.accent, .42f));
		drawRounded(g, card.x + 7, card.y + 8, 62, 68, 4, -16181989);
		gradient(g, card.x + 8, card.y + 9, 60, 66, -15258830, -15918302);
		// The hovered card shows the live preview instead of its icon when a player exists
		if (!card.key.equals(hoveredCard) || class_310.method_1551().field_1724 == null)
			g.method_51427(new class_1799(card.random ? class_1802.field_8814 : icon(card.animation)), card.x + 25, card.y + 31);
		String cardTitle = card.random ? "Random" : card.animation.label;
		// Titles wrap at 88 pixels and keep at most two lines. A two-line title leaves room for
		// one description line starting at y + 40; otherwise two lines start at y + 28.
		List<class_5481> cardLines = field_22793.method_1728(class_2561.method_43470(cardTitle), 88);
		int titleLines = Math.min(2, cardLines.size());
		for (int i = 0; i < titleLines; i++)
			g.method_35720(field_22793, cardLines.get(i), card.x + 80, card.y + 10 + i * 10, TEXT);
		List<class_5481> descriptionLines = field_22793.method_1728(class_2561.method_43470(card.random
				? "Pick from enabled styles" : cardDescription(card.animation)), 124);
		for (int i = 0; i < Math.min(titleLines > 1 ? 1 : 2, descriptionLines.size()); i++)
			g.method_35720(field_22793, descriptionLines.get(i), card.x + 80, card.y + (titleLines > 1 ? 40 : 28) + i * 10, MUTED);
	}

	/**
	 * Draws only the card art behind tabs 1 and 2; the toggles and sliders over it are widgets
	 * built in init.
	 */
	private void drawSettingsRows(class_332 g, int x, int y) {
		if (tab == 1) {
			drawSettingCard(g, x + 24, y + 136, 322, "Keep effects after death","Leave visual effects in the world", TEAL);
			drawSettingCard(g, x + 370, y + 136, 322, "Remove previous effect","Clear older effects when a new one starts", -9713409);
			drawRounded(g, x + 24, y + 212, PANEL_WIDTH - 48, 80, 5, -16115938);
			gradient(g, x + 25, y + 213, PANEL_WIDTH - 50, 78, -14994371, -15522258);
			g.method_25303(field_22793, "Animate deaths", x + 40, y + 232, TEXT);
			// The hint line under the visibility buttons follows the normalized choice.
			boolean everyone = DeathVisibility.orDefault(DeathAnimationConfig.INSTANCE.deathVisibility)
					== DeathVisibility.EVERYONE_NEARBY;
			g.method_25303(field_22793, everyone
					? "May cause lag when many nearby players die."
					: "Only your kills. Unknown killers and your own deaths are skipped.",
					x + 40, y + 270, everyone ? -19364 : MUTED);
		} else if (tab == 2) {
			drawSettingCard(g, x + 24, y + 132, 322, "Death animations", "Enable or disable all styles", TEAL);
			drawSettingCard(g, x + 370, y + 132, 322, "Visual effects", "Particles and decorative trails", -8734465);
			drawSettingCard(g, x + 24, y + 190, 322, "Animation sounds", "Play local sound effects", EMBER);
			drawSettingCard(g, x + 370, y + 190, 322, "Cinematic effects", "More trails and small details", -3765249);
			drawSettingCard(g, x + 24, y + 248, 322, "Red death tint", "Red flash with any death style", -42650);
			drawSettingCard(g, x + 370, y + 248, 322, "Hide corpse shadows", "Remove the circle under dead bodies", -6901830);
			drawSettingCard(g, x + 24, y + 306, 322, "Debris physics", "Collision, gravity, and quiet rest", -8275713);
			drawSettingCard(g, x + 370, y + 306, 322, "Playback speed", "Same timing in previews and worlds", EMBER);
		}
	}

	private void drawKeybindRows(class_332 g, int x, int y) {
		drawKeybindCard(g, x + 24, y + 148, "Open Death Animations +", "Open this client menu", TEAL);
		drawKeybindCard(g, x + 370, y + 148, "Preview animations", "Play the local showcase", EMBER);
		g.method_51427(new class_1799(class_1802.field_8251), x + 34, y + 167);
		g.method_51427(new class_1799(class_1802.field_8450), x + 380, y + 167);
		g.method_27535(field_22793, class_2561.method_43470("Change these controls to any keyboard key."), x + 24, y + 252, MUTED);
		g.method_27535(field_22793, class_2561.method_43470("The preview runs locally and does not damage your player."), x + 24, y + 271, MUTED);
	}

	private void drawKeybindCard(class_332 g, int x, int y, String title, String description, int accent) {
		drawRounded(g, x, y, 322, 66, 5, -16115938);
		gradient(g, x + 1, y + 1, 320, 64, -14994371, -15522258);
		g.method_25294(x + 1, y + 1, x + 3, y + 65, accent);
		g.method_27535(field_22793, class_2561.method_43470(title), x + 42, y + 16, TEXT);
		g.method_27535(field_22793, class_2561.method_43470(description), x + 42, y + 38, MUTED);
	}

	/**
	 * Built from filled rectangles; the last fill paints the centre over in a second color.
	 */
	private void drawGearIcon(class_332 g, int x, int y) {
		int color = -2036501;
		g.method_25294(x + 11, y + 4, x + 17, y + 8, color); g.method_25294(x + 11, y + 20, x + 17, y + 24, color);
		g.method_25294(x + 4, y + 11, x + 8, y + 17, color); g.method_25294(x + 20, y + 11, x + 24, y + 17, color);
		g.method_25294(x + 7, y + 7, x + 11, y + 10, color); g.method_25294(x + 17, y + 7, x + 21, y + 10, color);
		g.method_25294(x + 7, y + 18, x + 11, y + 21, color); g.method_25294(x + 17, y + 18, x + 21, y + 21, color);
		g.method_25294(x + 8, y + 8, x + 20, y + 20, color); g.method_25294(x + 11, y + 11, x + 17, y + 17, -15257286);
	}

	/**
	 * Cards are 56 tall on tab 2, whose rows sit 58 apart, and 66 tall on tab 1. Descriptions are
	 * trimmed to leave 106 pixels for the toggle on the right.
	 */
	private void drawSettingCard(class_332 g, int x, int y, int w, String title, String desc, int accent) {
		int h = tab == 2 ? 56 : 66;
		drawRounded(g, x, y, w, h, 5, -16115938);
		gradient(g, x + 1, y + 1, w - 2, h - 2, -14994371, -15522258);
		g.method_25294(x + 1, y + 1, x + 3, y + h - 1, accent);
		g.method_27535(field_22793, class_2561.method_43470(title), x + 16, y + 16, TEXT);
		g.method_25303(field_22793, field_22793.method_27523(desc, w - 106), x + 16, y + 38, MUTED);
	}

	/**
	 * Catalog entries take priority; the switch gives fallback icons for built-in styles, and
	 * default covers any other constant.
	 */
	private class_1792 icon(DeathAnimationConfig.Animation animation) {
		if (AnimationCatalog.contains(animation)) return AnimationCatalog.icon(animation);
		return switch (animation) {
			case RAGDOLL, PHYSICS_RAGDOLL, MOMENTUM_RAGDOLL -> class_1802.field_8577;
			case GRAVE -> class_1802.field_20395;
			case GHOST -> class_1802.field_22016;
			case BURN -> class_1802.field_8814;
			case EXPLOSION, GORY_EXPLOSION -> class_1802.field_8450;
			case LIGHTNING -> class_1802.field_27051;
			case FREEZE -> class_1802.field_8081;
			case OPPONENT -> class_1802.field_8575;
			case ANVIL -> class_1802.field_8782;
			case GOLD -> class_1802.field_8494;
			case HEAVEN -> class_1802.field_8056;
			case AIR -> class_1802.field_8153;
			case VOID -> class_1802.field_8634;
			case ENDER -> class_1802.field_8449;
			case TOTEM -> class_1802.field_8288;
			case DUST -> class_1802.field_8858;
			case NONE -> class_1802.field_8077;
			default -> class_1802.field_8137;
		};
	}

	/**
	 * Same lookup order as icon: the catalog recipe first, then fixed colors, then TEAL.
	 */
	private int accent(DeathAnimationConfig.Animation animation) {
		if (AnimationCatalog.contains(animation)) return AnimationCatalog.recipe(animation).accent();
		return switch (animation) {
			case RAGDOLL, PHYSICS_RAGDOLL, MOMENTUM_RAGDOLL -> -8275713;
			case GRAVE -> -4741377;
			case GHOST -> -9247022;
			case BURN, EXPLOSION -> -26040;
			case GORY_EXPLOSION -> -39302;
			case LIGHTNING -> -144;
			case FREEZE -> -9053697;
			case OPPONENT -> -8668417;
			case ANVIL -> -4601648;
			case GOLD -> -10916;
			case HEAVEN -> -3677;
			case AIR -> -4985601;
			case VOID -> -4748545;
			case ENDER -> -3831041;
			case TOTEM -> -10133;
			case DUST -> -1784942;
			case NONE -> -7364440;
			default -> TEAL;
		};
	}

	/**
	 * Same lookup order again, ending in a generic hint.
	 */
	private String cardDescription(DeathAnimationConfig.Animation animation) {
		if (AnimationCatalog.contains(animation)) return AnimationCatalog.recipe(animation).description();
		return switch (animation) {
			case RAGDOLL -> "Quick scripted collapse";
			case PHYSICS_RAGDOLL -> "Connected joints and terrain physics";
			case MOMENTUM_RAGDOLL -> "Carry movement into the fall";
			case GRAVE -> "A headstone rises from the ground";
			case GHOST -> "Spirit rises from the body";
			case BURN -> "Char, then fall to pieces";
			case EXPLOSION -> "Turn white, swell, then detonate";
			case GORY_EXPLOSION -> "A chaotic burst";
			case LIGHTNING -> "Struck, then collapse";
			case FREEZE -> "Freeze into the ground";
			case OPPONENT -> "Transform into your opponent";
			case ANVIL -> "Squashed flat under an anvil";
			case GOLD -> "Become a gold statue";
			case HEAVEN -> "Rise peacefully upward";
			case AIR -> "Launch high into the sky";
			case VOID -> "Pulled down and consumed";
			case ENDER -> "Phase apart into the End";
			case TOTEM -> "Recall into a golden totem";
			case DUST -> "Crumble into drifting sand";
			case NONE -> "Skip the fall and tilt";
			default -> "Hover to preview";
		};
	}

	/**
	 * Two overlapping rectangles form a cross, and the loop fills the stepped corners row by row.
	 * For radius 4, rows 1 to 3 are inset 3, 2 and 1, while row 0 belongs to the top arm, inset 4.
	 */
	private void drawRounded(class_332 g, int x, int y, int w, int h, int radius, int color) {
		g.method_25294(x + radius, y, x + w - radius, y + h, color);
		g.method_25294(x, y + radius, x + w, y + h - radius, color);
		for (int i = 1; i < radius; i++) {
			int inset = radius - i; g.method_25294(x + inset, y + i, x + w - inset, y + i + 1, color);
			g.method_25294(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
		}
	}

	/**
	 * Draws a one-pixel frame whose corners step inward by two pixels.
	 */
	private void outline(class_332 g, int x, int y, int w, int h, int color) {
		g.method_25294(x + 2, y, x + w - 2, y + 1, color); g.method_25294(x + 1, y + 1, x + w - 1, y + 2, color);
		g.method_25294(x, y + 2, x + 1, y + h - 2, color); g.method_25294(x + w - 1, y + 2, x + w, y + h - 2, color);
		g.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, color); g.method_25294(x + 2, y + h - 1, x + w - 2, y + h, color);
	}

	// Vertical gradient approximated with at most 20 solid bands
	private void gradient(class_332 g, int x, int y, int w, int h, int start, int end) {
		// With h = 30, steps = 20 and band edges use integer division (0, 1, 3, 4, 6...), so band
		// heights differ by a pixel. Fractions run i / 19 from 0 to 1. A height of 1 gives a
		// single band in the start color.
		if (h <= 0 || w <= 0) return;
		int steps = Math.min(h, 20);
		for (int i = 0; i < steps; i++) {
			int top = y + i * h / steps, bottom = y + (i + 1) * h / steps;
			float fraction = steps == 1 ? 0 : (float) i / (steps - 1);
			g.method_25294(x, top, x + w, bottom, blend(start, end, fraction));
		}
	}

	/**
	 * Each ARGB channel is interpolated on its own; the unsigned shift keeps alpha in 0 to 255 for
	 * colors stored as negative ints.
	 */
	private int blend(int start, int end, float fraction) {
		int a0 = start >>> 24 & 255, r0 = start >>> 16 & 255, g0 = start >>> 8 & 255, b0 = start & 255;
		int a1 = end >>> 24 & 255, r1 = end >>> 16 & 255, g1 = end >>> 8 & 255, b1 = end & 255;
		return mix(a0, a1, fraction) << 24 | mix(r0, r1, fraction) << 16
				| mix(g0, g1, fraction) << 8 | mix(b0, b1, fraction);
	}

	private int mix(int start, int end, float fraction) { return Math.round(start + (end - start) * fraction); }
	/**
	 * Blends a color toward a fixed dark color: 0 keeps it unchanged and 1 gives the dark color.
	 */
	private int shade(int color, float amount) { return blend(color, -16116451, amount); }

	/**
	 * Design to screen, rounded to whole pixels; toUiX and toUiY below invert the mapping.
	 */
	private int screenX(int designX) { return (int) Math.round(uiOffsetX + designX * uiScale); }
	private int screenY(int designY) { return (int) Math.round(uiOffsetY + designY * uiScale); }

	private double toUiX(double screenX) { return (screenX - uiOffsetX) / uiScale; }
	private double toUiY(double screenY) { return (screenY - uiOffsetY) / uiScale; }
	/**
	 * Rebuilds the click event with design coordinates and the same button data.
	 */
	private class_11909 toUiEvent(class_11909 event) {
		return new class_11909(toUiX(event.comp_4798()), toUiY(event.comp_4799()), event.comp_4800());
	}
	/**
	 * Returning false keeps the game running while the screen is open.
	 */
	@Override public boolean method_25421() { return false; }
	/**
	 * Runs whenever the screen is removed, so slider edits and the hover preview are settled even
	 * if it is replaced without going through method_25419.
	 */
	@Override public void method_25432() { flushSliderChanges(); clearHover(); super.method_25432(); }
	/**
	 * Saves sliders and stops the hover preview and any capture, then shows the parent screen.
	 */
	@Override public void method_25419() {
		flushSliderChanges(); clearHover(); waitingForKeybind = null; class_310.method_1551().method_1507(parent);
	}

	/**
	 * Without a pending capture, only Escape in the filter drawer is handled here; every other key
	 * gets the default handling.
	 */
	@Override
	public boolean method_25404(class_11908 input) {
		// 256 is Escape: closes the filter drawer, or cancels a pending keybind capture
		if (waitingForKeybind == null) {
			if (input.comp_4795() == 256 && tab == 0 && drawer != 0) { openDrawer(0); return true; }
			return super.method_25404(input);
		}
		if (input.comp_4795() == 256) {
			waitingForKeybind = null; method_41843(); return true;
		}
		// Any key other than Escape becomes the new binding for the captured action. The binding
		// lookup is then refreshed and the game options saved so the change persists. During a
		// capture the key is always consumed.
		class_304 mapping = waitingForKeybind.equals("menu")
				? DeathanimationClient.OPEN_MENU : DeathanimationClient.PREVIEW;
		mapping.method_1422(class_3675.class_307.field_1668.method_1447(input.comp_4795()));
		class_304.method_1426(); class_310.method_1551().field_1690.method_1640();
		waitingForKeybind = null; method_41843();
		return true;
	}

	@Override public boolean method_25402(class_11909 input, boolean doubled) {
		var preview = DeathEffectController.hoverScene();
		// While a hovered shell-game preview awaits a guess, a left click in the preview picks one of three cups
		if (tab == 0 && preview != null && preview.shellGame() != null && preview.shellGame().awaitingGuess()) {
			// The click is tested against the hovered card's preview box, from x + 8 to x + 68 in
			// design units, and only button 0 counts. The 60-unit box splits into three 20-unit
			// cups: a click 45 units in gives 45 / 20 = 2.25, cup 2. If the controller rejects the
			// guess, the click falls through to the widgets.
			Card card = visibleCards.stream().filter(candidate -> candidate.key.equals(hoveredCard))
					.findFirst().orElse(null);
			if (card != null && input.comp_4800().comp_4801() == 0 && toUiX(input.comp_4798()) >= card.x + 8
					&& toUiX(input.comp_4798()) < card.x + 68 && toUiY(input.comp_4799()) >= card.y + 9
					&& toUiY(input.comp_4799()) < card.y + 75) {
				int cup = Math.clamp((int)((toUiX(input.comp_4798()) - (card.x + 8)) / 20.0), 0, 2);
				if (DeathEffectController.chooseShellGamePreview(cup)) return true;
			}
		}
		// Widgets receive the click in design coordinates, as they do for release, drag and scroll
		// below.
		return super.method_25402(toUiEvent(input), doubled);
	}

	@Override public boolean method_25406(class_11909 input) {
		return super.method_25406(toUiEvent(input));
	}

	/**
	 * Drag deltas are divided by the scale too, so a slider drag tracks the cursor.
	 */
	@Override public boolean method_25403(class_11909 input, double deltaX, double deltaY) {
		return super.method_25403(toUiEvent(input), deltaX / uiScale, deltaY / uiScale);
	}

	/**
	 * Only the position is mapped; scroll amounts pass through unscaled.
	 */
	@Override public boolean method_25401(double x, double y, double scrollX, double scrollY) {
		return super.method_25401(toUiX(x), toUiY(y), scrollX, scrollY);
	}

	/**
	 * key is "random" or an enum name and is compared with hoveredCard. Position and size are in
	 * design units, and animation is null for the random card.
	 */
	@Environment(EnvType.CLIENT)
	private record Card(String key, int x, int y, int width, int height,
			DeathAnimationConfig.Animation animation, boolean random, int accent) {}
	/**
	 * Draws every control except the stars: a dim style when inactive, an accent highlight when
	 * selected, a hover border otherwise, and an inner ON/OFF pill when an on getter is set.
	 */
	@Environment(EnvType.CLIENT)
	private final class StyledButton extends class_4185 {
		private final int accent; private final FlagGetter selected, on; private final FlagSetter setter;
		private StyledButton(int x, int y, int width, int height, class_2561 label, class_4185.class_4241 action,
				int accent, FlagGetter selected, FlagGetter on, FlagSetter setter) {
			super(x, y, width, height, label, action, class_4185.field_40754);
			this.accent = accent; this.selected = selected; this.on = on; this.setter = setter;
		}
		protected void method_75752(class_332 g, int mouseX, int mouseY, float delta) {
			boolean hover = method_25367(); int x = method_46426(), y = method_46427(), w = field_22758, h = field_22759;
			if (!field_22763) {
				gradient(g, x, y, w, h, -15457237, -15721437);
				outline(g, x, y, w, h, -14271676);
				g.method_27534(field_22793, method_25369(), x + w / 2, y + (h - 8) / 2, -10191225);
				return;
			}
			// toggle is true whenever an on getter exists; the text then comes from that getter
			// each frame, not from the label set in init.
			boolean toggle = on != null, enabled = toggle && on.get();
			if (selected != null && selected.get())
				drawSelected(g, x, y, w, h, accent);
			else {
				gradient(g, x, y, w, h, hover ? -14073012 : -14929093, -15654102);
				outline(g, x, y, w, h, hover ? accent : -13282468);
				if (hover) g.method_25294(x + 2, y + 2, x + w - 2, y + 3, accent);
			}
			if (toggle) {
				// An enabled pill is filled with a gradient from the shaded accent; a disabled one
				// stays flat.
				drawRounded(g, x + 4, y + 4, w - 8, h - 8, 4, enabled ? -15322310 : -15720667);
				if (enabled) gradient(g, x + 6, y + 5, w - 12, h - 10, shade(accent, .18f), -15190725);
				g.method_27534(field_22793, class_2561.method_43470(onOff(enabled)), x + w / 2, y + (h - 8) / 2, enabled ? TEXT : MUTED);
			} else g.method_27534(field_22793, toggle ? class_2561.method_43470(onOff(enabled)) : method_25369(), x + w / 2, y + (h - 8) / 2, TEXT);
		}
		private void drawSelected(class_332 g, int x, int y, int w, int h, int color) {
			gradient(g, x, y, w, h, shade(color, .26f), -15256260);
			outline(g, x, y, w, h, color); g.method_25294(x + 4, y + 2, x + w - 4, y + 3, color);
		}
	}
}
