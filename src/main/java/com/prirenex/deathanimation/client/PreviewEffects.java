/*
 * Draws a handful of particle sprites over the rectangle x1,y1 to x2,y2 for one frame of a death
 * scene, reading only the scene's progress, age and seed. The particle kind comes from the catalog
 * recipe's particle and timed cues, or from a fixed mapping for other animations. Wind and
 * water_vortex kinds go to swirl, and water_vortex goes on to waterFunnel. Every other kind is
 * drawn either as a ring bursting outward during a timed window or as sprites drifting on a loop.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Lightweight particle sprites for supplementary keyframe events. */
@Environment(EnvType.CLIENT)
final class PreviewEffects {
    private PreviewEffects() {}

    static void draw(class_332 g, DeathScene scene, int x1, int y1, int x2, int y2) {
        // Nothing is drawn without a scene, with visual effects off, or for ragdoll, jointed or
        // NONE scenes.
        if (scene == null || !DeathAnimationConfig.INSTANCE.visualEffects
                || scene.animation == DeathAnimationConfig.Animation.RAGDOLL || scene.isJointed()
                || scene.animation == DeathAnimationConfig.Animation.NONE) return;
        // When gold() is set, sprites appear only for ages 6 through 53.
        if (scene.gold() != null && (scene.age < 6 || scene.age >= 54)) return;
        float p = scene.progress(), t = scene.age;
        // Catalog animations use their recipe's particle. The rest use a fixed mapping, where BURN
        // shows flame until progress 0.30 and smoke after that.
        String kind = AnimationCatalog.contains(scene.animation)
                ? AnimationCatalog.recipe(scene.animation).particle() : switch (scene.animation) {
                    case BURN -> p < 0.30f ? "flame" : "smoke";
                    case FREEZE -> "snow"; case HEAVEN -> "glow"; case GHOST -> "soul";
                    case VOID, ENDER, OPPONENT -> "portal"; case GOLD, TOTEM -> "glow";
                    default -> "cloud";
                };
        // A burst of -1 means no burst window, so sprites drift on a continuous loop. Otherwise it
        // holds the phase within the active window.
        float burst = -1f;
        // Recipes with events replace the kind with "none" and take a cue's particle only while
        // progress is in [cue.p, cue.p + 0.12). Because the loop does not stop early, a later
        // matching cue overrides an earlier one. For example, a cue at 0.40 is active from 0.40 up
        // to but not including 0.52.
        if (AnimationCatalog.contains(scene.animation) && AnimationCatalog.recipe(scene.animation).events() != null
                && !kind.equals("wind") && !kind.equals("water_vortex")) {
            kind = "none";
            for (var cue : AnimationCatalog.recipe(scene.animation).events()) {
                if (cue.count() > 0 && cue.particle() != null && !cue.particle().equals("none")
                        && p >= cue.p() && p < cue.p() + .12f) { kind = cue.particle();
                    burst = AnimationTimeline.phase(p, cue.p(), cue.p()+.12f); }
            }
        }
        if (kind.equals("wind") || kind.equals("water_vortex")) {
            swirl(g, scene, x1, y1, x2, y2, kind.equals("wind")); return;
        }
        // A catalog animation with no active cue draws nothing, and neither does a plain "cloud"
        // without a burst.
        if (AnimationCatalog.contains(scene.animation) && (kind.equals("none")
                || kind.equals("cloud") && burst < 0f)) return;
        // These four animations get a fixed window phase that replaces any phase taken from a cue.
        switch (scene.animation) {
            case EXPLOSION -> burst = AnimationTimeline.phase(p, .72f, 1f);
            case GORY_EXPLOSION -> burst = AnimationTimeline.phase(p, .08f, .50f);
            case GRAVE -> burst = AnimationTimeline.phase(p, .08f, .50f);
            case ANVIL -> burst = AnimationTimeline.phase(p, .34f, .80f);
            default -> {}
        }
        // A burst of -1 passes this check, so drifting sprites still draw.
        if (burst == 0f || burst >= 1f || (scene.animation == DeathAnimationConfig.Animation.BURN && p > .55f)) return;
        // Only flame, soul and note have their own texture. Every other kind uses generic_0,
        // tinted by rgb.
        String texture = kind.equals("flame") ? "flame" : kind.equals("soul") ? "soul_fire_flame"
                : kind.equals("note") ? "note" : "generic_0";
        class_2960 sprite = class_2960.method_60656("textures/particle/" + texture + ".png");
        int rgb = switch (kind) {
            case "portal" -> 0xC490F7; case "glow" -> 0xFFF1A3; case "smoke" -> 0x777777;
            case "sand" -> 0xD6BE80; case "snow", "bubble", "soul" -> 0xA8F1FF; default -> 0xFFFFFF;
        };
        float cx = (x1+x2) * .5f, cy = (y1+y2) * .5f;
        // poof draws 16 sprites, GORY_EXPLOSION draws 5, and everything else draws 7.
        int w = x2 - x1, h = y2 - y1, n = kind.equals("poof") ? 16 : scene.animation == DeathAnimationConfig.Animation.GORY_EXPLOSION ? 5 : 7;
        for (int i = 0; i < n; i++) {
            // In a burst, all sprites share one phase and expand together as a ring. When
            // drifting, each sprite is offset by i × 0.127 in a cycle that advances 0.035 per age
            // unit and wraps at 1. The 2.39996 step spreads the angles, and seed % 31 rotates the
            // pattern per scene.
            float local = burst >= 0 ? burst : ((t * .035f + i * .127f) % 1f), ang = i * 2.39996f + (scene.seed % 31);
            // The burst radius grows from 0 to 0.42w, while drifting sprites stay at a fixed 0.28w
            // from the centre.
            float radius = burst >= 0 ? local * w * .42f : w * .28f;
            // Drifting sprites move vertically from cy + 0.315h at local 0 to cy − 0.385h at local
            // 1.
            int px = Math.round(cx + (float)Math.cos(ang) * radius), py = Math.round(cy + (burst >= 0 ? (float)Math.sin(ang) * radius : h * (.45f - local) * .7f));
            // Sprites shrink to half size as local reaches 1, with a minimum of 2. With w = 100, a
            // flame goes from 16 down to 8.
            int size = Math.max(2, Math.round(w * (kind.equals("flame") || kind.equals("poof") ? .16f : .08f) * (1f - local * .5f)));
            // Alpha fades from 200 to 0 over the phase.
            int alpha = Math.round(200f * (1f-local));
            // generic_0 is addressed as an 8-pixel source and the other textures as 16.
            int source = texture.equals("generic_0") ? 8 : 16;
            // The colour argument packs alpha into the top byte above the rgb tint.
            g.method_25293(class_10799.field_56883, sprite, px - size/2, py - size/2, 0, 0,
                    size, size, source, source, source, source, (alpha << 24) | rgb);
        }
    }

    /**
     * Wind draws six sprites only while progress is between 0.08 and 0.70.
     */
    private static void swirl(class_332 g, DeathScene scene, int x1, int y1, int x2, int y2, boolean wind) {
        float p = scene.progress();
        if (!wind) {
            waterFunnel(g, scene, x1, y1, x2, y2);
            return;
        }
        if (p < .08f || p > .70f) return;
        int w = x2 - x1, h = y2 - y1;
        class_2960 sprite = class_2960.method_60656("textures/particle/generic_0.png");
        int color = 0x8099B2BF;
        int size = Math.max(3, Math.round(w * .035f));
        for (int i = 0; i < 6; i++) {
            // Steps of 1.0472 rad space the six sprites evenly around the circle, and the whole
            // set turns 0.25 rad per age unit.
            float ang = scene.age * .25f + i * 1.0472f;
            // Heights run from −0.24h to +0.24h across i = 0..5, and the radius widens from 0.12w
            // to 0.22w.
            float rise = (i / 5f - .5f) * h * .48f;
            float radius = w * (.12f + i * .020f);
            int px = Math.round((x1 + x2) * .5f + (float)Math.cos(ang) * radius);
            int py = Math.round((y1 + y2) * .5f + rise + (float)Math.sin(ang) * h * .045f);
            g.method_25293(class_10799.field_56883, sprite, px - size/2, py - size/2, 0, 0,
                    size, size, 8, 8, 8, 8, color);
        }
    }

    private static void waterFunnel(class_332 g, DeathScene scene, int x1, int y1, int x2, int y2) {
        WhirlpoolMotion.Flow flow = WhirlpoolMotion.flow(scene, scene.progress());
        // Formation is 0.22 when the smoothed phase is 0 and 1 when it is 1, with the phase taken
        // over flow progress 0.015–0.22.
        float formation = .22f + .78f * AnimationTimeline.smooth(AnimationTimeline.phase(flow.progress(), .015f, .22f));
        float alpha = WhirlpoolMotion.funnelFade(scene) * formation;
        // Frames that are almost invisible are skipped.
        if (alpha <= .015f) return;
        int w = x2 - x1, h = y2 - y1;
        // The funnel base sits 78% of the way down the rectangle.
        float cx = (x1 + x2) * .5f, cy = y1 + h * .78f;
        float funnelWidth = .29f;
        // The funnel height grows from 0.08h to 0.26h as tightening goes from 0 to 1.
        float height = h * (.08f + .18f * flow.tightening());
        class_2960 sprite = class_2960.method_60656("textures/particle/bubble.png");
        int segments = 8, rings = 6;
        for (int ring = 0; ring < rings; ring++) {
            // r runs from 0 to 1 from the bottom ring to the top. The radius runs from 0.025w up
            // to 0.315w, and negative y stacks the rings upward.
            float r = ring / (float)(rings - 1);
            float radius = w * (.025f + funnelWidth * (float)Math.pow(r, .88f));
            float y = -height * r;
            for (int slot = 0; slot < segments; slot++) {
                // The eight slots are 45° apart, and each ring is twisted by r × 3.5 rad. The 0.28
                // factor squashes each ring into a flat ellipse.
                float angle = flow.angle() + slot * (float)(Math.PI * 2.0 / segments) + r * 3.5f;
                float x = cx + (float)Math.sin(angle) * radius;
                float py = cy + y + (float)Math.cos(angle) * radius * .28f;
                int size = Math.max(2, Math.round(w * (.026f - .009f * r) * alpha));
                // The top ring gets 72% of the base ring's alpha.
                int alphaBits = Math.round(220f * alpha * (.72f + .28f * (1f - r)));
                int color = (alphaBits << 24) | 0xE7FAFF;
                g.method_25293(class_10799.field_56883, sprite, Math.round(x - size * .5f),
                        Math.round(py - size * .5f), 0, 0, size, size, 16, 16, 16, 16, color);
            }
        }
        // A larger core bubble marks the centre of the funnel base.
        int coreSize = Math.max(3, Math.round(w * .045f * alpha));
        int coreAlpha = Math.round(185f * alpha);
        g.method_25293(class_10799.field_56883, sprite, Math.round(cx - coreSize * .5f),
                Math.round(cy - coreSize * .5f), 0, 0, coreSize, coreSize, 16, 16, 16, 16,
                (coreAlpha << 24) | 0xC9F4FF);
    }
}
