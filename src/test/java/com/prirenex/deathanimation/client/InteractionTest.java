/*
 * Checks that a click aimed at a scene's interactive part changes that scene, and that a miss or
 * an early click does not. lookAt turns the player and draws a frame so the camera follows before
 * host.attack. The boolean that host.attack returns says whether a scene took the click. Tests
 * wait by ticking until a state flag or a progress fraction is reached. grains reads the sand's
 * private grain positions by reflection so movement can be measured.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import deathanimation.example.Host;

import net.minecraft.class_243;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class InteractionTest extends ModTest {
	/**
	 * A point high above the origin with no scene part, used for misses.
	 */
	private static final class_243 SKY = new class_243(0.5, 90, 0.5);

	// The player turns, then a frame is drawn (the camera follows) before the click.
	private void lookAt(class_243 target) {
		Host.look(host.player, target);
		host.frame();
	}

	@Test
	void aShellGamePickAndAClawPrizeClaimChangeTheirScenes() {
		DeathScene shell = play(DeathAnimationConfig.Animation.PILOT_SHELL_GAME);
		while (!shell.shellGame().awaitingGuess()) host.tick();
		// The prop at index 7 is the cup aimed at; a pick only counts while awaitingGuess is true.
		lookAt(shell.props.get(7).method_73189());
		assertTrue(host.attack(), "the cup took the click");
		assertFalse(shell.shellGame().awaitingGuess(), "the guess is made");

		freshWorld();
		DeathScene claw = play(DeathAnimationConfig.Animation.FULL_0905_CLAW_MACHINE_PRIZE_DROP);
		while (claw.progress() < 0.95F) host.tick();
		DeathScene.Root prize = ClawMachinePrizeDrop.root(claw);
		lookAt(new class_243(claw.x + prize.x(), claw.y + prize.y() + 0.6, claw.z + prize.z()));
		assertTrue(host.attack(), "the prize is claimed");
		// A non-negative claimedAge marks a claim; it stays negative until then.
		assertTrue(claw.clawMachine.claimedAge >= 0);
		host.tick();
		assertFalse(host.frame().gui().entities.isEmpty(), "the prize pops on the HUD");
		// Sixty ticks after the claim the scene has been removed.
		host.ticks(60);
		assertFalse(DeathEffectController.scenes().contains(claw), "the scene ends after the claim");
	}

	@Test
	void aMissOrAClaimBeforeTheDropDoesNothing() {
		DeathScene shell = play(DeathAnimationConfig.Animation.PILOT_SHELL_GAME);
		while (!shell.shellGame().awaitingGuess()) host.tick();
		lookAt(SKY);
		assertFalse(host.attack());
		assertTrue(shell.shellGame().awaitingGuess());

		freshWorld();
		DeathScene claw = play(DeathAnimationConfig.Animation.FULL_0905_CLAW_MACHINE_PRIZE_DROP);
		while (claw.progress() < 0.5F) host.tick();
		DeathScene.Root prize = ClawMachinePrizeDrop.root(claw);
		lookAt(new class_243(claw.x + prize.x(), claw.y + prize.y() + 0.6, claw.z + prize.z()));
		assertFalse(host.attack(), "before the drop");
		assertTrue(claw.clawMachine.claimedAge < 0);
	}

	@Test
	void theGoldStatueIsPushedWhenHit() {
		DeathScene scene = play(DeathAnimationConfig.Animation.GOLD);
		while (!scene.gold().sleeping()) host.tick();
		lookAt(SKY);
		assertFalse(host.attack(), "a miss");
		assertTrue(scene.gold().sleeping());
		DeathScene.Root before = scene.root();
		// Aims at the point method_1005 gives for the statue's bounds.
		lookAt(scene.gold().bounds().method_1005());
		assertTrue(host.attack());
		assertFalse(scene.gold().sleeping(), "the push wakes it");
		host.ticks(5);
		assertNotEquals(before, scene.root(), "the statue moved");
	}

	@Test
	void theSandPileScattersWhenHit() {
		DeathScene scene = settledSand(60);
		lookAt(SKY);
		assertFalse(host.attack(), "a miss");
		List<Vector3f> before = grains(scene);
		// Picks the grain with the smallest squared horizontal distance from the scene origin,
		// then aims at it in world space; grain y is relative to floorY.
		Vector3f grain = before.stream().min(java.util.Comparator.comparing(g -> g.x * g.x + g.z * g.z)).orElseThrow();
		lookAt(new class_243(scene.x + grain.x, scene.floorY + grain.y, scene.z + grain.z));
		assertTrue(host.attack());
		host.ticks(3);
		List<Vector3f> after = grains(scene);
		// Grains are compared by index, and one counts as moved past 0.02; more than 10 must move,
		// so one displaced grain is not enough.
		long moved = java.util.stream.IntStream.range(0, before.size()).filter(i -> before.get(i).distance(after.get(i)) > 0.02F).count();
		assertTrue(moved > 10, "grains flew: " + moved);
	}

	// The grain positions, read from the sand (it keeps them private).
	private static List<Vector3f> grains(DeathScene scene) {
		try {
			Field list = DustfallSand.class.getDeclaredField("grains");
			list.setAccessible(true);
			List<Vector3f> positions = new ArrayList<>();
			// Each position is copied into a new vector so later ticks cannot change the before
			// snapshot.
			for (Object grain : (List<?>) list.get(scene.dustfallSand)) {
				Field position = grain.getClass().getDeclaredField("position");
				position.setAccessible(true);
				positions.add(new Vector3f((Vector3f) position.get(grain)));
			}
			return positions;
		} catch (ReflectiveOperationException error) {
			// A missing field fails the test as an assertion.
			throw new AssertionError(error);
		}
	}

	@Test
	void aStuntBodyIsKnockedWhenHit() {
		DeathScene scene = play(DeathAnimationConfig.Animation.BACKFLIP);
		lookAt(SKY);
		assertFalse(host.attack(), "a miss");
		// The ragdoll state is off before the hit; aiming one block above the floor at the scene
		// origin hits the body and switches it on.
		assertFalse(scene.acrobaticsActive());
		lookAt(new class_243(scene.x, scene.floorY + 1.0, scene.z));
		assertTrue(host.attack());
		assertTrue(scene.acrobaticsActive(), "the body is a ragdoll now");
	}
}
