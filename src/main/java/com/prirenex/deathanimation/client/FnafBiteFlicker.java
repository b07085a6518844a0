/*
 * Draws a brief full-screen flash over the HUD just after the Freddy shutdown bite. The render
 * callback scans the active death scenes and picks the first one that is nearby, not a preview,
 * not a GUI scene, and in the player's current level. It then maps that scene's progress past
 * FredbearBite.BITE_FRAME to one of four alternating light and dark colors.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
final class FnafBiteFlicker {
    private FnafBiteFlicker() {
    }

    static void register() {
        HudElementRegistry.addLast(class_2960.method_60655("deathanimation", "fnaf_bite_flicker"), FnafBiteFlicker::render);
    }

    private static void render(class_332 graphics, class_9779 deltaTracker) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn without a level and a player, or when visual effects are turned off.
        if (client.field_1687 == null || client.field_1724 == null || !DeathAnimationConfig.INSTANCE.visualEffects) {
            return;
        }
        class_243 camera = client.field_1773.method_19418().method_71156();
        for (DeathScene scene : DeathEffectController.scenes()) {
            if (scene.animation != DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN || scene.preview
                    || scene.gui || scene.level != client.field_1687
                    || camera.method_1028(scene.x, scene.y + 1.0, scene.z) > 100.0) {
                continue;
            }
            // Each unit of t is 0.01 of progress, so the flash spans progress 0.565 to 0.605; for
            // example, at 0.5775 t is 1.25, which selects the dark 0xD0-alpha frame.
            float t = (scene.progress() - FredbearBite.BITE_FRAME) * 100.0F;
            if (t < 0.0F || t >= 4.0F) {
                continue;
            }
            // Alternating light and dark flashes in the moments right after the bite.
            int color = switch ((int) t) {
                case 0 -> 0x78FFFFFF;
                case 1 -> 0xD0000000;
                case 2 -> 0x45FFFFFF;
                case 3 -> 0x82000000;
                default -> 0;
            };
            if (color != 0) {
                graphics.method_25294(0, 0, client.method_22683().method_4486(), client.method_22683().method_4502(), color);
            }
            // Only the first qualifying scene is drawn.
            return;
        }
    }
}
