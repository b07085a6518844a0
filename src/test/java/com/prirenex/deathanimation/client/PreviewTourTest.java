/*
 * Runs the preview tour started by the P key and observes it through the overlay messages the
 * local player receives and whether any preview scene is running. The tour must announce every
 * released style but None, numbered in release order, then stop. One step must last its animation
 * plus 20 ticks. A step whose scene stopped is skipped only after a delay.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PreviewTourTest extends ModTest {
	private List<String> messages() {
		// Only overlay messages count; other received messages are filtered out.
		return host.player.receivedMessages.stream().filter(class_1657.Message::overlay)
				.map(message -> message.text().getString()).toList();
	}

	private boolean previewRunning() {
		return DeathEffectController.scenes().stream().anyMatch(scene -> scene.preview);
	}

	@Test
	void pressingPPlaysEveryStyleButNoneInOrderAndEnds() {
		host.press(GLFW.GLFW_KEY_P);
		int ticks = 0;
		do {
			host.tick();
			assertTrue(++ticks < 40_000, "the tour never ended");
		} while (previewRunning() || messages().size() < 2);
		List<String> expected = new ArrayList<>();
		List<DeathAnimationConfig.Animation> styles = ReleaseProfile.animations().stream()
				.filter(style -> style != DeathAnimationConfig.Animation.NONE).toList();
		// With 50 styles, for example, the first message reads Preview 1/50 followed by that
		// style's label.
		for (int i = 0; i < styles.size(); i++) expected.add("Preview " + (i + 1) + "/" + styles.size() + ": " + styles.get(i).label);
		assertEquals(expected, messages());
		host.ticks(100);
		assertEquals(expected.size(), messages().size(), "nothing plays after the last style");
	}

	@Test
	void aStepEndsWhenItsSceneExpires() {
		host.press(GLFW.GLFW_KEY_P);
		int ticks = 0;
		// The second message starts the second step, so ticks measures the length of the first
		// step.
		while (messages().size() < 2) {
			host.tick();
			ticks++;
		}
		// The first step (Ragdoll) ends with its scene, 20 resting ticks after its animation.
		assertEquals(AnimationTimeline.ticks(DeathAnimationConfig.Animation.RAGDOLL) + 20, ticks, 1);
	}

	@Test
	void theWatchdogSkipsAStepWhoseSceneStopped() {
		DeathAnimationConfig.INSTANCE.maxPersistentEffects = 1;
		host.press(GLFW.GLFW_KEY_P);
		while (messages().isEmpty()) host.tick();
		// A death nearby takes the only scene slot: the tour's scene stops where it is.
		host.death(host.other, host.player);
		int ticks = 0;
		while (messages().size() < 2) {
			host.tick();
			assertTrue(++ticks < 1_000, "the stuck step was never skipped");
		}
		// The skip must not come before 200 ticks, and the loop above fails at 1 000.
		assertTrue(ticks >= 200, "skipped after " + ticks + " ticks, before the watchdog");
	}
}
