/*
 * Plays every released style to its end, once as a world death and once as a hover preview.
 * Failures are collected per style, so one broken style does not hide the rest. In the world, each
 * frame's vertex count, HUD fills and texts, prop positions and per-render-type buffer extents are
 * recorded. They show that something was drawn and that something changed. Further tests measure
 * scene lifetime, camera shake at the domino impact, and that frame-sampled props are re-placed
 * between ticks without interpolation.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import deathanimation.example.Host;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_8113;

import org.junit.jupiter.api.Test;

class StylesPlayTest extends ModTest {
	// Styles with an overlay on the HUD while they play (the claw prize's shows when it is claimed).
	private static final java.util.Set<DeathAnimationConfig.Animation> HUD_STYLES = java.util.Set.of(
			DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN, DeathAnimationConfig.Animation.BATCH01_AIRLOCK_VERDICT,
			DeathAnimationConfig.Animation.PILOT_SHELL_GAME);

	@Test
	void everyStylePlaysToItsEndInTheWorldAndAsAPreview() {
		List<String> failures = new ArrayList<>();
		for (DeathAnimationConfig.Animation style : ReleaseProfile.animations()) {
			try {
				playInWorld(style);
				playAsPreview(style);
			} catch (AssertionError | RuntimeException error) {
				failures.add(style + ": " + error);
			}
		}
		assertEquals(List.of(), failures);
	}

	private void playInWorld(DeathAnimationConfig.Animation style) {
		freshWorld();
		DeathScene scene = play(style);
		assertEquals(style, scene.animation);
		String firstDrawing = null;
		List<String> firstProps = positions(scene.props);
		boolean changed = false;
		int vertices = 0, ticks = 0, hud = 0;
		// Runs until the controller drops the scene, failing at 5 000 ticks.
		while (DeathEffectController.scenes().contains(scene)) {
			assertTrue(++ticks < 5_000, "never expired");
			Host.Frame frame = host.frame();
			vertices += frame.world().vertexCount();
			hud += frame.gui().fills.size() + frame.gui().texts.size();
			if (firstDrawing == null) firstDrawing = drawing(frame);
			// The first frame's drawing and the starting prop positions are the baseline; any
			// later difference in either counts as a change.
			changed |= !drawing(frame).equals(firstDrawing) || !positions(scene.props).equals(firstProps);
			// Checked on every tick, since props can be added partway through a scene.
			for (class_1297 prop : scene.props) assertTrue(!(prop instanceof class_8113.class_8115 block && block.method_48884().method_26215())
					&& !(prop instanceof class_8113.class_8122 item && item.method_48900().method_7960()), "a prop of air");
			host.tick();
		}
		assertTrue(vertices > 0, "nothing drawn");
		if (HUD_STYLES.contains(style)) assertTrue(hud > 0, "no HUD overlay");
		// NONE is exempt because it keeps the original body.
		if (style != DeathAnimationConfig.Animation.NONE) assertTrue(changed, "the body, its props and the drawing never changed");
	}

	private void playAsPreview(DeathAnimationConfig.Animation style) {
		DeathEffectController.setHoverPreview(style);
		DeathScene scene = DeathEffectController.hoverScene();
		assertNotNull(scene, "no preview");
		// A loop is the animation plus 20 ticks, and three loops are drawn, capped at 1 500 ticks:
		// a 100-tick style runs 360.
		int loop = AnimationTimeline.ticks(style) + 20, drawn = 0;
		for (int tick = 0; tick < Math.min(3 * loop, 1_500); tick++) {
			host.tick();
			class_332 gui = new class_332();
			// Each tick draws the body and effects into a new graphics object over the same card
			// rectangle, adding its vertices to the total.
			DeathSceneRenderer.previewBody(gui, 20, 100, 100, 160, 166);
			PreviewEffects.draw(gui, scene, 100, 100, 160, 166);
			drawn += gui.drawing.vertexCount();
		}
		assertTrue(drawn > 0, "preview never drawn");
		// Clears the hover preview before the next style.
		DeathEffectController.setHoverPreview(null);
	}

	// What the frame drew with each render type: how many vertices and their extent, the body's pose included.
	private static String drawing(Host.Frame frame) {
		StringBuilder text = new StringBuilder();
		// Joins each buffer's render type, vertex count and min and max extent.
		frame.world().buffers().buffers().forEach((type, buffer) -> text.append(type).append(buffer.vertices()).append(buffer.min()).append(buffer.max()));
		return text.toString();
	}

	// Where each prop is and the transformation its renderer sees.
	private static List<String> positions(List<class_1297> props) {
		// Each prop's position, followed by the transformation's string for display props that
		// have one.
		return props.stream().map(prop -> prop.method_73189() + (prop instanceof class_8113 display && display.method_49777() != null
				? display.method_49777().comp_1328().method_48888(1).method_22936().toString() : "")).toList();
	}

	private int lifetime(DeathAnimationConfig.Animation style) {
		host.newWorld();
		DeathScene scene = play(style);
		// Starts at 1 to count the tick taken inside play, then adds one per tick until the scene
		// is gone.
		int ticks = 1;
		for (; DeathEffectController.scenes().contains(scene); ticks++) host.tick();
		return ticks;
	}

	@Test
	void aSceneRestsTwentyTicksOrItsDurationWhenEffectsAreKept() {
		int animation = AnimationTimeline.ticks(DeathAnimationConfig.Animation.GHOST);
		// Without kept effects the scene lives its animation plus 20 resting ticks, within one
		// tick.
		assertEquals(animation + 20, lifetime(DeathAnimationConfig.Animation.GHOST), 1);
		DeathAnimationConfig.INSTANCE.persistEffects = true;
		DeathAnimationConfig.INSTANCE.durationSeconds = 3;
		// Kept effects rest for durationSeconds instead: 3 seconds is 60 ticks, 20 ticks to a
		// second.
		assertEquals(animation + 60, lifetime(DeathAnimationConfig.Animation.GHOST), 1);
	}

	@Test
	void theDominoImpactShakesTheCamera() {
		DeathScene scene = play(DeathAnimationConfig.Animation.FULL_0899_DOMINO_BRIDGE_COLLAPSE);
		boolean shaken = false;
		while (!shaken && DeathEffectController.scenes().contains(scene)) {
			host.tick();
			host.frame();
			// The camera position is compared with the player's eye position after each frame; any
			// difference counts as a shake.
			shaken = !host.client.field_1773.method_19418().method_71156().equals(host.player.method_33571());
		}
		assertTrue(shaken, "the camera left the player's eyes");
	}

	@Test
	void framesResampleThePropsOfFrameSampledStylesBetweenTicks() {
		class_1297 balloon = play(DeathAnimationConfig.Animation.BALLOON).props.getFirst();
		host.ticks(20);
		host.frame();
		class_243 atTick = balloon.method_73189();
		// A frame at tickDelta 0.5 must move the balloon from where the earlier frame put it;
		// tickDelta goes back to 0 so later frames are unaffected.
		host.client.method_61966().tickDelta = 0.5F;
		host.frame();
		host.client.method_61966().tickDelta = 0F;
		assertNotEquals(atTick, balloon.method_73189(), "sampled half a tick later");
		// field_6014, field_6036 and field_5969 must equal the resampled position, so the renderer
		// has nothing to interpolate between.
		assertEquals(balloon.method_73189(), new class_243(balloon.field_6014, balloon.field_6036, balloon.field_5969), "no interpolation");
	}
}
