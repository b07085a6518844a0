/*
 * Reports deaths through the host and checks how DeathEffectController turns them into scenes. The
 * checks cover which deaths animate under each visibility and toggle, which style is picked, how
 * many scenes are kept and what each frame draws. die reports the death and runs one tick. It then
 * returns the non-preview scene whose source UUID matches the victim, or null if none started.
 * renderState builds the render state the client makes for a player at partial tick 1, so sceneFor
 * can be checked against it.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import deathanimation.example.Host;

import net.minecraft.class_10042;
import net.minecraft.class_1297;
import net.minecraft.class_2663;
import net.minecraft.class_742;

import org.junit.jupiter.api.Test;

class DeathDetectionTest extends ModTest {
	private class_10042 renderState(class_742 player) {
		return (class_10042) host.client.method_1561().method_3953(player).method_62425(player, 1);
	}

	private DeathScene die(class_742 victim, class_1297 attacker) {
		// The death is only reported here; the controller reacts during the tick, so the lookup
		// must come after it.
		host.death(victim, attacker);
		host.tick();
		return DeathEffectController.scenes().stream()
				.filter(scene -> scene.sourceUuid.equals(victim.method_5667()) && !scene.preview).findFirst().orElse(null);
	}

	@Test
	void aDeathArrivingAsPacketsPlaysTheChosenStyleAndHidesTheOriginal() {
		only(DeathAnimationConfig.Animation.GHOST);
		DeathScene scene = die(host.other, host.player);
		assertNotNull(scene);
		assertEquals(DeathAnimationConfig.Animation.GHOST, scene.animation);
		// The avatar is a real entity, found in the level by its own id.
		assertSame(scene.avatar, host.level.method_8469(scene.avatar.method_5628()));
		Host.Frame frame = host.frame();
		assertTrue(frame.draws(scene.avatar), "the avatar is drawn");
		assertFalse(frame.draws(host.other), "the original is hidden");
	}

	@Test
	void visibilityMyKillsAnimatesOnlyDeathsAttributedToTheLocalPlayer() {
		DeathAnimationConfig.INSTANCE.deathVisibility = DeathVisibility.MY_KILLS;
		assertNull(die(host.other, null), "a death nobody caused");
		// freshWorld resets the config, so MY_KILLS is set again after each reset. The last case
		// relies on the default animating a death with no attacker.
		freshWorld();
		DeathAnimationConfig.INSTANCE.deathVisibility = DeathVisibility.MY_KILLS;
		assertNull(die(host.player, host.other), "one's own death");
		freshWorld();
		DeathAnimationConfig.INSTANCE.deathVisibility = DeathVisibility.MY_KILLS;
		assertNotNull(die(host.other, host.player), "a kill of the local player");
		freshWorld();
		assertNotNull(die(host.other, null), "everyone nearby");
	}

	@Test
	void nothingPlaysWhenATotemSavesThePlayerOrTheModIsOff() {
		host.death(host.other, host.player);
		// A status packet with byte 35 for the victim arrives before the tick that would start the
		// scene; the assertion labels this case a totem.
		host.client.method_1562().method_11148(new class_2663(host.other.method_5628(), (byte) 35));
		host.tick();
		assertNull(sceneOfOther(), "totem");
		freshWorld();
		DeathAnimationConfig.INSTANCE.enabled = false;
		assertNull(die(host.other, host.player), "disabled");
	}

	@Test
	void noneKeepsTheVanillaBody() {
		only(DeathAnimationConfig.Animation.NONE);
		DeathScene scene = die(host.other, host.player);
		assertNotNull(scene);
		// With NONE a scene still exists, but its avatar never enters the level and the original
		// body stays drawn and tied to the scene.
		assertNull(host.level.method_8469(scene.avatar.method_5628()), "no avatar in the level");
		Host.Frame frame = host.frame();
		assertTrue(frame.draws(host.other), "the original is drawn");
		assertFalse(frame.draws(scene.avatar));
		assertSame(scene, DeathEffectController.sceneFor(renderState(host.other)));
	}

	@Test
	void theStyleIsTheFirstEnabledOneOrARandomEnabledOne() {
		DeathAnimationConfig.INSTANCE.enabledAnimations = new java.util.ArrayList<>(List.of("ENDER", "GHOST"));
		// With ENDER listed before GHOST and random mode off, the pick asserted here is GHOST.
		assertEquals(DeathAnimationConfig.Animation.GHOST, die(host.other, host.player).animation);
		DeathAnimationConfig.INSTANCE.randomMode = true;
		Set<DeathAnimationConfig.Animation> chosen = new HashSet<>();
		// Each of the 24 fresh worlds is one random draw; the set of picks must equal exactly the
		// two enabled styles.
		for (int i = 0; i < 24; i++) {
			host.newWorld();
			chosen.add(die(host.other, host.player).animation);
		}
		assertEquals(Set.of(DeathAnimationConfig.Animation.GHOST, DeathAnimationConfig.Animation.ENDER), chosen);
	}

	@Test
	void removePreviousAndMaxEffectsLimitTheScenes() {
		only(DeathAnimationConfig.Animation.HEAVEN);
		// With effects kept, two deaths leave two scenes in start order.
		DeathAnimationConfig.INSTANCE.persistEffects = true;
		DeathScene first = die(host.other, host.player);
		DeathScene second = die(host.player, host.other);
		assertEquals(List.of(first, second), List.copyOf(DeathEffectController.scenes()));
		// A cap of 1 keeps only the newer of two deaths.
		DeathAnimationConfig.INSTANCE.maxPersistentEffects = 1;
		host.newWorld();
		die(host.other, host.player);
		DeathScene last = die(host.player, host.other);
		assertEquals(List.of(last), List.copyOf(DeathEffectController.scenes()));
		DeathAnimationConfig.INSTANCE.maxPersistentEffects = 8;
		// removePrevious leaves only the newest scene even under a cap of 8.
		DeathAnimationConfig.INSTANCE.removePrevious = true;
		host.newWorld();
		die(host.other, host.player);
		last = die(host.player, host.other);
		assertEquals(List.of(last), List.copyOf(DeathEffectController.scenes()));
	}

	@Test
	void opponentTakesTheAttackersSkinHalfWay() {
		only(DeathAnimationConfig.Animation.OPPONENT);
		DeathScene scene = die(host.other, host.player);
		// The avatar first matches the victim on method_52814, which must differ between the two
		// players for the switch to be visible. One tick after progress reaches 0.5, it matches
		// the attacker.
		assertEquals(host.other.method_52814(), scene.avatar.method_52814());
		assertNotEquals(host.player.method_52814(), host.other.method_52814());
		while (scene.progress() < 0.5F) host.tick();
		host.tick();
		assertEquals(host.player.method_52814(), scene.avatar.method_52814());
	}
}
