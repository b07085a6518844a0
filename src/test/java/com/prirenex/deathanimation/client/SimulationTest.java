/*
 * Checks the physics-driven styles against their end states. The gold statue must tip over and
 * sleep on the floor. Dust that turns to sand must settle on the floor, fade and end its scene.
 * The carpet roll's props must follow the roll's front as progress advances. Each wait has a tick
 * limit, so a body that never settles fails instead of hanging.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_8113;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class SimulationTest extends ModTest {
	@Test
	void theGoldStatueTipsOverAndComesToRestOnTheFloor() {
		DeathScene scene = play(DeathAnimationConfig.Animation.GOLD);
		int ticks = 0;
		while (!scene.gold().sleeping()) {
			host.tick();
			assertTrue(++ticks < 600, "the statue never came to rest");
		}
		// Lying down means pitch or roll within 20 degrees of ±90.
		assertTrue(Math.abs(Math.abs(scene.root().pitch()) - 90) < 20 || Math.abs(Math.abs(scene.root().roll()) - 90) < 20,
				"lying down: " + scene.root());
		class_238 bounds = scene.gold().bounds();
		// field_1322 must sit 0.2 below floorY within 0.06: with floorY 64 it lies between 63.74
		// and 63.86.
		assertEquals(scene.floorY, bounds.field_1322 + 0.2, 0.06, "resting on the floor");
	}

	@Test
	void sandGrainsSettleOnTheFloorAndFade() {
		DeathScene scene = settledSand(40);
		assertTrue(scene.dustfallSand.bounds(scene).field_1322 >= scene.floorY - 0.01, "on the floor, not in it");
		// With a second argument of 0, alpha is a full 255 at 100 and about half (128, give or
		// take 1) at 110.
		assertEquals(255, SandRenderMath.alpha(100, 0));
		assertEquals(128, SandRenderMath.alpha(110, 0), 1);
		int ticks = 0;
		while (!scene.dustfallSand.finished()) {
			host.tick();
			assertTrue(++ticks < 400, "the grains never faded away");
		}
		// One more tick after finished lets the controller remove the scene.
		host.tick();
		assertFalse(DeathEffectController.scenes().contains(scene), "the scene ends with its last grain");
	}

	@Test
	void theCarpetPropsFollowTheRollsFront() {
		DeathScene scene = play(DeathAnimationConfig.Animation.PILOT_CARPET_ROLL);
		for (float stop : new float[] {0.3F, 0.6F, 0.9F}) {
			while (scene.progress() < stop) host.tick();
			// The front runs from -2 to 2 along a smoothed phase that starts at progress 0.08 and
			// spans 0.84. A smoothed value of 0.25 puts it at -1, so the roll is 1 from the origin
			// and the strip's x scale is 3.
			float front = -2F + 4F * AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), .08F, .84F));
			// Index 1 is the roll and index 0 the strip display.
			class_1297 roll = scene.props.get(1);
			double along = Math.hypot(roll.method_23317() - scene.x, roll.method_23321() - scene.z);
			assertEquals(Math.abs(front), along, 1e-3, "roll at the front");
			assertTrue(roll.method_23318() > scene.floorY, "roll above the floor");
			Vector3f strip = ((class_8113) scene.props.get(0)).method_49777().comp_1328().method_48888(1).method_22936().getScale(new Vector3f());
			// The strip's x scale is 2 minus the front, floored at 1.0E-4 so it never reaches
			// zero.
			assertEquals(Math.max(2F - front, 1.0E-4F), strip.x, 1e-3, "the strip ahead of the front");
		}
	}
}
