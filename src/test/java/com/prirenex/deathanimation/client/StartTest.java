/*
 * Checks what client start-up registers: both key bindings in order with their default keys and
 * category, four HUD elements by path, a gold render pipeline and one data generator pack. It then
 * checks the handlers by their effects. The tick handler must start a death scene and open the
 * menu on O. The world render listener must submit custom geometry for a style that draws its own
 * mesh.
 */
package com.prirenex.deathanimation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_304;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StartTest extends ModTest {
	@Test
	void theClientStartRegistersWhatTheModRuns() {
		List<class_304> keys = KeyBindingHelper.registered();
		assertEquals(List.of(DeathanimationClient.OPEN_MENU, DeathanimationClient.PREVIEW), keys);
		// toString shows the translation key, the bound key and the category id.
		assertEquals("key.deathanimation.open_menu -> O (deathanimation:main)", keys.get(0).toString());
		assertEquals("key.deathanimation.preview -> P (deathanimation:main)", keys.get(1).toString());
		assertEquals(Set.of("fnaf_bite_flicker", "ejection_verdict", "shell_game_timer", "player_prize_activation"),
				Set.copyOf(HudElementRegistry.elements().keySet().stream().map(class_2960::method_12832).toList()));
		assertTrue(class_10799.registered().stream()
				.anyMatch(pipeline -> pipeline.toString().startsWith("RenderPipeline[deathanimation:pipeline/gold,")));
		assertEquals(1, host.dataGenerator.packs().size());

		// The tick handlers: death detection with the scenes, then the keys.
		host.death(host.other, host.player);
		host.tick();
		assertNotNull(sceneOfOther());
		host.press(GLFW.GLFW_KEY_O);
		host.tick();
		assertInstanceOf(DeathAnimationsScreen.class, host.client.field_1755);

		// The world render listener draws the scenes' own meshes.
		freshWorld();
		// The world render listener must submit custom geometry for this style's scene.
		only(DeathAnimationConfig.Animation.BATCH01_BANK_SHOT);
		host.death(host.other, host.player);
		host.tick();
		assertTrue(host.frame().world().customGeometrySubmits() > 0, "the billiards table");
	}
}
