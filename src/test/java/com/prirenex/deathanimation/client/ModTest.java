package com.prirenex.deathanimation.client;

import deathanimation.example.Host;

import org.junit.jupiter.api.BeforeEach;

/** Every test starts from the example's set-up: the started mod, default settings and a fresh world. */
abstract class ModTest {
	final Host host = Host.get();

	@BeforeEach
	void freshWorld() {
		host.client.method_1507(null);
		DeathEffectController.stopPreview();
		DeathAnimationConfig.resetToDefaults();
		host.newWorld();
	}

	/** Enables exactly one style. */
	static void only(DeathAnimationConfig.Animation style) {
		DeathAnimationConfig.INSTANCE.enabledAnimations.clear();
		DeathAnimationConfig.INSTANCE.enabledAnimations.add(style.name());
	}

	/** The scene of the other player's death, or null. */
	DeathScene sceneOfOther() {
		return DeathEffectController.scenes().stream()
				.filter(scene -> scene.sourceUuid.equals(Host.OTHER_ID) && !scene.preview).findFirst().orElse(null);
	}
}
