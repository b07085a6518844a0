/*
 * Drives the settings screen with the host's simulated clicks, typing, pointer moves and key
 * events, then reads the screen or the saved config. Controls are found by label or, when they
 * have none, by coordinates built from the origin X, Y plus layout offsets. Changes are checked
 * through DeathAnimationConfig.load before Done, so they must be saved as they are made. The tests
 * cover opening by key and through host.modMenu, paging, filters and search, hover previews, the
 * speed cycle and key rebinding.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import deathanimation.example.Host;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SettingsMenuTest extends ModTest {
	// The menu's design is 854 x 480, the stand-in window's size: design and screen points agree.
	private static final int X = 69, Y = 30;

	private void open() {
		host.press(GLFW.GLFW_KEY_O);
		host.tick();
		assertInstanceOf(DeathAnimationsScreen.class, host.client.field_1755);
	}

	private class_342 pageWidget() {
		// The search field comes first, the page field last.
		List<class_339> fields = host.client.field_1755.children().stream().filter(child -> child instanceof class_342).toList();
		return (class_342) fields.getLast();
	}

	@Test
	void keyOOpensTheMenuWhoseChangesAreSaved() {
		open();
		host.click("EFFECTS");
		// An unlabelled control on the Effects tab; the saved config below shows it turns sounds
		// off.
		host.click(X + 24 + 322 - 76 + 31, Y + 190 + 19 + 14);
		host.click("ANIMATIONS");
		// The third card of the first page (after Random and None) is Ragdoll, on by default.
		host.click(X + 22 + 2 * 224 + 150 + 26, Y + 132 + 54 + 12);
		// A fresh load before Done shows both changes were already written.
		DeathAnimationConfig saved = DeathAnimationConfig.load();
		assertFalse(saved.sounds);
		assertFalse(saved.isEnabled(DeathAnimationConfig.Animation.RAGDOLL));
		host.click("DONE");
		assertNull(host.client.field_1755);
	}

	@Test
	void modMenuOpensTheMenuAndDoneReturnsToTheParent() {
		class_437 parent = new class_437(class_2561.method_43470("Mods")) {};
		host.client.method_1507(host.modMenu.create(parent));
		assertInstanceOf(DeathAnimationsScreen.class, host.client.field_1755);
		host.click("DONE");
		assertSame(parent, host.client.field_1755);
	}

	@Test
	void pagingStaysWithinThePagesAndIgnoresAPageThatIsNotANumber() {
		open();
		// Six cards fit on a page and a Random card comes first, so this rounds up: with 20
		// styles, (1 + 20 + 5) / 6 = 4 pages.
		int pages = (1 + ReleaseProfile.animations().size() + 5) / 6;
		// Going back from page 1 stays on 1.
		host.click("<");
		assertEquals("1", pageWidget().method_1882());
		// 999 is clamped to the last page, and going forward from there stays put.
		pageWidget().method_1852("999");
		host.click("/ " + pages + " GO");
		assertEquals(Integer.toString(pages), pageWidget().method_1882());
		host.click(">");
		assertEquals(Integer.toString(pages), pageWidget().method_1882());
		// Text that is not a number leaves the page as it was.
		pageWidget().method_1852("two");
		host.click("/ " + pages + " GO");
		assertEquals(Integer.toString(pages), pageWidget().method_1882());
	}

	@Test
	void aFranchiseFilterShowsItsStylesOnly() {
		open();
		host.click("FILTERS");
		host.click("FRANCHISES");
		// A franchise entry with two styles; its button enables exactly those two and turns random
		// mode on.
		host.click("Among Us (2)");
		host.click("USE THESE 2 FOR RANDOM");
		assertEquals(List.of("BATCH01_AIRLOCK_VERDICT", "BATCH01_IMPOSTOR_KILL"), DeathAnimationConfig.load().enabledAnimations);
		assertTrue(DeathAnimationConfig.load().randomMode);
	}

	@Test
	void aTypedSearchShowsItsStylesOnly() {
		open();
		host.click("Search death animations");
		// Typing narrows the list to a single matching style.
		host.type("bowl");
		host.click("USE THESE 1 FOR RANDOM");
		assertEquals(List.of("BATCH01_BOWLING_SPLIT"), DeathAnimationConfig.load().enabledAnimations);
	}

	@Test
	void aHoveredCardPlaysItsStyleInTheCard() {
		open();
		host.click("Search death animations");
		host.type("Physics Ragdoll");
		class_339 star = host.widget("Favourite Physics Ragdoll");
		// The pointer is placed by offsets from the card's star button so it hovers the card.
		host.move(star.method_46426() - 186 + 40, star.method_46427() - 6 + 40);
		Set<String> extents = new HashSet<>();
		for (int i = 0; i < 60; i++) {
			host.tick();
			class_332 gui = host.frame().gui();
			assertTrue(new Host.Frame(gui.drawing, gui).draws(DeathEffectController.previewAvatar()), "the preview body is drawn in the card");
			// Records each frame's per-buffer extents; more than one distinct record over 60 ticks
			// means the body moved.
			extents.add(gui.drawing.buffers().buffers().values().stream().map(buffer -> "" + buffer.min() + buffer.max()).toList().toString());
		}
		assertEquals(DeathAnimationConfig.Animation.PHYSICS_RAGDOLL, DeathEffectController.hoverScene().animation);
		assertTrue(extents.size() > 1, "the preview moves");
	}

	@Test
	void theSpeedCycleWrapsToTheSlowest() {
		open();
		host.click("EFFECTS");
		List<Float> speeds = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// The button's label is the current speed with two decimals in the root locale, so it
			// is rebuilt before each click. The cycle goes up to 2, wraps to 0.5 and ends at 0.75
			// after five clicks.
			host.click(String.format(java.util.Locale.ROOT, "%.2fx", DeathAnimationConfig.INSTANCE.animationSpeed));
			speeds.add(DeathAnimationConfig.INSTANCE.animationSpeed);
		}
		assertEquals(List.of(1.25F, 1.5F, 2F, 0.5F, 0.75F), speeds);
		// The last speed is already saved.
		assertEquals(0.75F, DeathAnimationConfig.load().animationSpeed);
	}

	@Test
	void aKeybindIsCapturedAndReset() {
		open();
		host.click("KEYBINDS");
		host.click("O");
		assertTrue(host.widget("PRESS KEY") != null);
		// K, sent as a key event to the open screen while capture is on, becomes the open-menu
		// key.
		host.client.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_K));
		assertEquals("K", DeathanimationClient.OPEN_MENU.boundKey().toString());
		host.click(X + 370 + 322 - 96 + 41, Y + 169 + 15);
		assertTrue(host.widget("PRESS KEY") != null, "the preview key's button (labelled P) captures");
		// Escape during capture leaves the preview key on P.
		host.client.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_ESCAPE));
		assertEquals("P", DeathanimationClient.PREVIEW.boundKey().toString());
		host.client.method_1507(null);
		host.press(GLFW.GLFW_KEY_K);
		host.tick();
		assertInstanceOf(DeathAnimationsScreen.class, host.client.field_1755, "K opens the menu now");
		host.click("KEYBINDS");
		// Reset must restore O and write the options file.
		host.click("RESET ALL KEYBINDS");
		assertEquals("O", DeathanimationClient.OPEN_MENU.boundKey().toString());
		assertTrue(host.client.field_1690.writeCount > 0, "the options were written");
	}
}
