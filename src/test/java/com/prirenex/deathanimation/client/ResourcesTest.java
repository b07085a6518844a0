/*
 * Checks what the styles ship with. AnimationCatalog must hold exactly the styles outside
 * BUILT_IN, each titled with its label. Every model and skin in the mod's namespace that scenes
 * use must have its files on the classpath. The second test plays each released style as a hover
 * preview and inspects the props present on every tick, so props that appear partway through are
 * checked too.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

class ResourcesTest extends ModTest {
	/**
	 * Styles expected to be missing from the catalog; every other enum constant must be in it.
	 */
	private static final Set<String> BUILT_IN = Set.of("NONE", "RAGDOLL", "PHYSICS_RAGDOLL", "MOMENTUM_RAGDOLL", "GRAVE",
			"GHOST", "BURN", "EXPLOSION", "GORY_EXPLOSION", "LIGHTNING", "FREEZE", "OPPONENT", "ANVIL", "GOLD", "HEAVEN",
			"AIR", "VOID", "ENDER", "TOTEM", "DUST");

	private static boolean exists(class_2960 id, String path) {
		// Looks the path up under assets/<namespace>/ on the classpath; null means the file is not
		// packaged.
		return ResourcesTest.class.getResource("/assets/" + id.method_12836() + "/" + path) != null;
	}

	@Test
	void theCatalogHoldsEveryStyleButTheBuiltInOnesWithTheirLabels() {
		for (DeathAnimationConfig.Animation style : DeathAnimationConfig.Animation.values()) {
			assertEquals(!BUILT_IN.contains(style.name()), AnimationCatalog.contains(style), style.name());
			if (AnimationCatalog.contains(style)) assertEquals(style.label, AnimationCatalog.recipe(style).title());
		}
	}

	@Test
	void everyModelAndActorSkinTheStylesUseHasItsFiles() {
		Set<String> missing = new TreeSet<>();
		for (DeathAnimationConfig.Animation style : ReleaseProfile.animations()) {
			DeathEffectController.setHoverPreview(style);
			DeathScene scene = DeathEffectController.hoverScene();
			for (int tick = 0; tick <= AnimationTimeline.ticks(style); tick++) {
				// A snapshot of the scene's props at this tick.
				List<class_1297> props = new ArrayList<>(scene.props);
				for (class_1297 prop : props) {
					if (prop instanceof class_8113.class_8122 display) {
						class_2960 model = display.method_48900().method_58694(class_9334.field_54199);
						// Only models in the deathanimation namespace are checked, and each needs
						// both an items/ definition and a models/item/ file.
						if (model != null && model.method_12836().equals("deathanimation") && (!exists(model, "items/" + model.method_12832() + ".json")
								|| !exists(model, "models/item/" + model.method_12832() + ".json"))) missing.add(model.toString());
					}
					if (prop instanceof DeathAvatar actor && PlayerActors.forEntity(actor) != null) {
						class_2960 skin = actor.method_52814().comp_1626().comp_3627();
						// A skin in the mod's namespace must exist at its own path.
						if (skin.method_12836().equals("deathanimation") && !exists(skin, skin.method_12832())) missing.add(skin.toString());
					}
				}
				host.tick();
			}
		}
		// Clears the hover preview so later tests start without one.
		DeathEffectController.setHoverPreview(null);
		assertEquals(Set.of(), missing);
		assertNotNull(PlayerActors.previewSkin());
	}
}
