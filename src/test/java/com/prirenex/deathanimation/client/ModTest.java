package com.prirenex.deathanimation.client;

import deathanimation.example.Host;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;

/** Every test starts from the example's set-up: the started mod, default settings and a fresh world. */
abstract class ModTest {
	final Host host = Host.get();

	@BeforeEach
	void freshWorld() {
		// Closes any screen and ends any preview left by the previous test before the defaults and
		// the world are remade.
		host.client.method_1507(null);
		DeathEffectController.stopPreview();
		DeathAnimationConfig.resetToDefaults();
		host.newWorld();
	}

	/** Enables exactly one style. */
	static void only(DeathAnimationConfig.Animation style) {
		// Changes the list in place, so enabledAnimations must be mutable.
		DeathAnimationConfig.INSTANCE.enabledAnimations.clear();
		DeathAnimationConfig.INSTANCE.enabledAnimations.add(style.name());
	}

	/** The other player is killed by the local player in the one style; its scene. */
	DeathScene play(DeathAnimationConfig.Animation style) {
		only(style);
		host.death(host.other, host.player);
		host.tick();
		DeathScene scene = sceneOfOther();
		assertNotNull(scene, "no scene of " + style);
		return scene;
	}

	/** A dust death that turns to sand (half of them do), played to its end and then some. */
	DeathScene settledSand(int extraTicks) {
		DeathScene scene;
		// Retries in fresh worlds until a dust death turns to sand. There is no bound if none ever
		// does.
		do {
			freshWorld();
			scene = play(DeathAnimationConfig.Animation.DUST);
		} while (!scene.dustfallSand.sandScene());
		while (scene.progress() < 1) host.tick();
		host.ticks(extraTicks);
		return scene;
	}

	/** The scene of the other player's death, or null. */
	DeathScene sceneOfOther() {
		return DeathEffectController.scenes().stream()
				.filter(scene -> scene.sourceUuid.equals(Host.OTHER_ID) && !scene.preview).findFirst().orElse(null);
	}
}
