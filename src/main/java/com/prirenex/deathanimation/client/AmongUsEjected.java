/*
 * Drives the airlock-ejection death: root places the avatar on a straight path across the scene,
 * spinning once as it goes, while a HUD element spells out the verdict one letter at a time.
 * register installs the HUD callback, which picks scenes in the current level near the camera and
 * calls draw. draw and root both read only scene progress and flags, so they can be called every
 * frame in any order.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Airlock ejection: the avatar drifts past spinning while the HUD spells out the verdict. */
@Environment(EnvType.CLIENT)
final class AmongUsEjected {
    private AmongUsEjected() {
    }

    /**
     * The avatar slides from -4 to 10 blocks along the scene-facing direction as progress goes
     * from 0 to 1; at p 0.5 the offset is 3. It floats 2.1 above the floor, or 2.1 above the
     * origin in GUI scenes, and rolls 360 degrees per run about a 0.9 pivot.
     */
    static DeathScene.Root root(DeathScene scene) {
        float p = scene.progress();
        Vector3f offset = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing))
                .transform(new Vector3f(-4.0F + 14.0F * p, 0.0F, 0.0F));
        return new DeathScene.Root(offset.x,
                (scene.gui ? 0.0F : (float) (scene.floorY - scene.y)) + 2.1F,
                offset.z, 0.0F, scene.sceneFacing, 360.0F * p, 1.0F, 1.0F, 1.0F, 0.9F);
    }

    static String verdict(DeathScene scene) {
        return scene.ejectedImpostor ? "imposter" : "crewmate";
    }

    static void register() {
        HudElementRegistry.addLast(class_2960.method_60655("deathanimation", "ejection_verdict"),
                (graphics, delta) -> {
                    class_310 client = class_310.method_1551();
                    if (client.field_1687 == null || client.field_1724 == null) {
                        return;
                    }
                    class_243 camera = client.field_1773.method_19418().method_71156();
                    // Scenes of other animations, GUI scenes, scenes in another level, and scenes
                    // whose point 3 blocks above the floor exceeds the 1024 threshold from the
                    // camera are skipped.
                    for (DeathScene scene : DeathEffectController.scenes()) {
                        if (scene.animation != DeathAnimationConfig.Animation.BATCH01_AIRLOCK_VERDICT
                                || scene.gui || scene.level != client.field_1687
                                || camera.method_1028(scene.x, scene.floorY + 3.0, scene.z) > 1024.0) {
                            continue;
                        }
                        draw(graphics, scene, 0, 0, client.method_22683().method_4486(),
                                client.method_22683().method_4502());
                        // Once a scene inside its 0.30 to 0.96 text window has been drawn, the
                        // callback stops, so only one verdict covers the screen. Scenes outside
                        // that window do not stop the loop.
                        if (scene.progress() >= 0.30F && scene.progress() < 0.96F) {
                            return;
                        }
                    }
                });
    }

    static void draw(class_332 graphics, DeathScene scene, int x, int y, int width, int height) {
        float p = scene.progress();
        // The whole overlay fades out between 0.86 and 0.96 progress. Nothing is drawn before
        // 0.30.
        float alpha = 1.0F - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.86F, 0.96F));
        if (p < 0.30F || alpha <= 0.01F) {
            return;
        }
        // For an impostor, a red full-screen flash starts at alpha 130 at 0.30 and fades to 0 by
        // 0.36. The alpha is packed into the top byte of the color.
        if (scene.ejectedImpostor && DeathAnimationConfig.INSTANCE.visualEffects && p < 0.36F) {
            int flash = Math.round(130.0F * (1.0F - AnimationTimeline.phase(p, 0.30F, 0.36F)));
            graphics.method_25294(x, y, x + width, y + height, (flash << 24) | 0x00C90000);
        }
        class_327 font = class_310.method_1551().field_1772;
        String text = verdict(scene);
        int color = scene.ejectedImpostor ? 0x00FF4040 : 0x0000FFFF;
        // The scale fits the whole word into the width less a 12-pixel margin, clamped to 0.1 to
        // 2. For width 400 and a 48-pixel word, 388/48 is about 8.1, so the scale is 2. The max(1,
        // …) avoids dividing by zero.
        float scale = Math.max(0.1F, Math.min(2.0F, (width - 12.0F) / Math.max(1, font.method_1727(text))));
        // total weights each letter's width by how far it has appeared, so the visible text stays
        // centered as letters come in.
        float total = 0.0F;
        for (int i = 0; i < text.length(); i++) {
            total += font.method_1727(text.substring(i, i + 1)) * letterAlpha(p, i);
        }
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x + width * 0.5F, y + height * 0.16F);
        pose.scale(scale, scale);
        float cursor = -total * 0.5F;
        for (int i = 0; i < text.length(); i++) {
            String letter = text.substring(i, i + 1);
            float reveal = letterAlpha(p, i);
            int opacity = Math.round(255.0F * alpha * reveal);
            // Nearly invisible letters are not drawn, but the cursor still advances by their
            // partly revealed width.
            if (opacity > 3) {
                graphics.method_25303(font, letter, Math.round(cursor), 0, (opacity << 24) | color);
            }
            cursor += font.method_1727(letter) * reveal;
        }
        pose.popMatrix();
    }

    private static float letterAlpha(float p, int index) {
        // Each letter starts 0.012 later than the one before and fades in over 0.025. The eighth
        // letter, index 7, starts at 0.384 and is fully shown by 0.409.
        float start = 0.30F + index * 0.012F;
        return AnimationTimeline.smooth(AnimationTimeline.phase(p, start, start + 0.025F));
    }
}
