/*
 * Draws death scenes in two places: a hover preview inside a screen rectangle, and the world pass
 * that register hooks in after entities. For the preview, fit gathers every measured point of the
 * scene relative to the scene origin (scene.x, y, z), rotates it by previewRotation and picks a
 * scale and centering offset. previewBody then draws with that same rotation, so both must agree.
 * Scene meshes and props are placed relative to the scene origin in the preview and relative to
 * the camera in the world, which is why submitCalendarSkeleton takes a preview flag.
 */
package com.prirenex.deathanimation.client;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_822;

import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Submits death scene geometry after world entities and fits the scene's combined geometry into the
 * preview frame.
 */
@Environment(EnvType.CLIENT)
public final class DeathSceneRenderer {
    private DeathSceneRenderer() {
    }

    /**
     * Gives a zoom cap for the hovered scene: 22 when nothing is hovered and by default, 10 for
     * GORY_EXPLOSION, and 16 for BURN and ENDER.
     */
    public static float previewZoom() {
        DeathScene scene = DeathEffectController.hoverScene();
        if (scene == null) return 22;
        return switch (scene.animation) {
            case GORY_EXPLOSION -> 10;
            case BURN, ENDER -> 16;
            default -> 22;
        };
    }

    /**
     * offset is added to rotated scene points to center their box in the rectangle, with depth
     * left at zero; scale is the ratio of preview pixels to scene units.
     */
    @Environment(EnvType.CLIENT)
    private record Fit(Vector3f offset, float scale) {
    }

    /**
     * Builds a view-space bounding box from several sources, then takes the largest scale up to
     * zoom that fits the box into the rectangle less a 6-pixel margin, never below 1. For example,
     * width 100 and a box 4 units wide give 94 / 4 = 23.5, which a zoom of 22 then caps.
     */
    private static Fit fit(DeathScene scene, float zoom, int width, int height) {
        // In this mode only the final visible actor is measured, and the minimum edge drops to
        // 0.00001 so a very small target can fill the frame.
        boolean miniatureWorldFocus = scene.nestedDoll != null && scene.nestedDoll.zoomTinyPreview();
        // The infinite starting values let the first point set both corners; if no point is ever
        // added, low.x stays infinite, which the fallback further down checks.
        Vector3f low = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f high = new Vector3f(Float.NEGATIVE_INFINITY);
        Quaternionf view = previewRotation(scene);
        // Rotates the given vector in place, so every caller hands over a fresh vector.
        Consumer<Vector3f> includePoint = point -> {
            view.transform(point);
            low.min(point);
            high.max(point);
        };
        List<Float> bounds = AnimationCatalog.contains(scene.animation)
                ? AnimationCatalog.recipe(scene.animation).previewBounds() : null;
        // A recipe with exactly six bound values (minimum x, y, z, then maximum x, y, z) replaces
        // all other sources and returns early. The bits of i pick minimum or maximum per axis: i =
        // 5 gives (max x, min y, max z).
        if (bounds != null && bounds.size() == 6) {
            for (int i = 0; i < 8; i++) {
                includePoint.accept(new Vector3f(
                        bounds.get((i & 1) == 0 ? 0 : 3), bounds.get((i & 2) == 0 ? 1 : 4), bounds.get((i & 4) == 0 ? 2 : 5)));
            }
            Vector3f size = new Vector3f(high).sub(low);
            // The 0.15 floor keeps a flat box from producing a huge scale.
            float scale = Math.min(zoom, Math.min(
                    Math.max(1, width - 6) / Math.max(0.15F, size.x),
                    Math.max(1, height - 6) / Math.max(0.15F, size.y)));
            // low + high times -0.5 is the negated box center, so adding it moves the center to
            // the origin; low is changed in place here but is not used afterwards.
            return new Fit(low.add(high).mul(-0.5F).setComponent(2, 0), Math.max(1, scale));
        }
        // Shell, sand and gold bounds are world boxes, so each corner is shifted by the scene
        // origin before it is rotated.
        if (scene.nestedDoll != null && scene.nestedDoll.shellBounds() != null) {
            class_238 shell = scene.nestedDoll.shellBounds();
            for (int i = 0; i < 8; i++) {
                includePoint.accept(new Vector3f(
                        (float) ((((i & 1) == 0) ? shell.field_1323 : shell.field_1320) - scene.x),
                        (float) ((((i & 2) == 0) ? shell.field_1322 : shell.field_1325) - scene.y),
                        (float) ((((i & 4) == 0) ? shell.field_1321 : shell.field_1324) - scene.z)));
            }
        }
        if (scene.dustfallSand != null && scene.dustfallSand.sandScene()) {
            class_238 sand = scene.dustfallSand.bounds(scene);
            for (int i = 0; i < 8; i++) {
                includePoint.accept(new Vector3f(
                        (float) ((((i & 1) == 0) ? sand.field_1323 : sand.field_1320) - scene.x),
                        (float) ((((i & 2) == 0) ? sand.field_1322 : sand.field_1325) - scene.y),
                        (float) ((((i & 4) == 0) ? sand.field_1321 : sand.field_1324) - scene.z)));
            }
        }
        // STATIC scenes always reserve a fixed box of 3.7 by 2.3 by 2.5 units around the origin.
        if (scene.animation == DeathAnimationConfig.Animation.STATIC) {
            for (int i = 0; i < 8; i++) {
                includePoint.accept(new Vector3f(
                        (i & 1) == 0 ? -1.85F : 1.85F,
                        (i & 2) == 0 ? 0 : 2.3F,
                        (i & 4) == 0 ? -1.25F : 1.25F));
            }
        }
        // The body counts only while visible and while the top byte of tint is above 2.
        if (scene.bodyVisible() && (scene.tint() >>> 24) > 2) {
            Acrobatics.posedVertices(scene, scene.root(), includePoint);
        }
        // The gold box joins only once the gold time reaches GoldStatue.TIP.
        if (scene.gold() != null && scene.gold().time() >= GoldStatue.TIP) {
            class_238 gold = scene.gold().bounds();
            for (int i = 0; i < 8; i++) {
                includePoint.accept(new Vector3f(
                        (float) ((((i & 1) == 0) ? gold.field_1323 : gold.field_1320) - scene.x),
                        (float) ((((i & 2) == 0) ? gold.field_1322 : gold.field_1325) - scene.y),
                        (float) ((((i & 4) == 0) ? gold.field_1321 : gold.field_1324) - scene.z)));
            }
        }
        for (var entity : scene.props) {
            PlayerActors.Binding actor = PlayerActors.forEntity(entity);
            // With miniature focus, every prop is skipped except an actor that is the doll's final
            // actor and is visible.
            if (miniatureWorldFocus
                    && (actor == null || !scene.nestedDoll.isFinalActor(actor)
                    || !PlayerActors.visible(actor))) {
                continue;
            }
            // Actor-bound props never fall through to display handling, even when they are not
            // visible.
            if (actor != null) {
                if (PlayerActors.visible(actor)) {
                    PlayerActors.vertices(actor, point -> includePoint.accept(point.sub(
                            (float) scene.x, (float) scene.y, (float) scene.z)));
                }
                continue;
            }
            if (entity.method_31481() || !(entity instanceof net.minecraft.class_8113 display)
                    || display.method_49777() == null) continue;
            Matrix4fc transform = display.method_49777().comp_1328().method_48888(1).method_22936();
            // Skip displays scaled down to nothing
            if (transform.getScale(new Vector3f()).lengthSquared() < 0.000075F) continue;
            // Text displays are measured as a flat quad. With a widest line of 98 the half-width
            // is (98 + 2) * 0.025 * 0.5 = 1.25, and two lines give a height of 0.5. GUI scenes
            // leave text out of the box.
            if (entity instanceof net.minecraft.class_8113.class_8123 text) {
                if (scene.gui) continue;
                var textRenderer = net.minecraft.class_310.method_1551().field_1772;
                List<net.minecraft.class_5481> wrapped = textRenderer.method_1728(text.method_48915(), 200);
                float textWidth = (wrapped.stream().mapToInt(textRenderer::method_30880).max()
                        .orElse(1) + 2) * 0.025F * 0.5F;
                float textHeight = Math.max(1, wrapped.size()) * 0.25F;
                for (int i = 0; i < 4; i++) {
                    Vector3f point = new Vector3f(
                            (i & 1) == 0 ? -textWidth : textWidth,
                            (i & 2) == 0 ? 0 : textHeight, 0);
                    transform.transformPosition(point);
                    point.add((float) (entity.method_23317() - scene.x),
                            (float) (entity.method_23318() - scene.y),
                            (float) (entity.method_23321() - scene.z));
                    includePoint.accept(point);
                }
                continue;
            }
            // class_8122 displays use the corners from NativePropBounds and are skipped when it
            // returns none; other displays use the unit cube from 0 to 1.
            boolean nativeModel = entity instanceof net.minecraft.class_8113.class_8122;
            NativePropBounds.Bounds nativeBounds = nativeModel
                    ? NativePropBounds.of((net.minecraft.class_8113.class_8122) entity) : null;
            if (nativeModel && nativeBounds == null) continue;
            for (int i = 0; i < 8; i++) {
                Vector3f point = new Vector3f((i & 1) == 0 ? 0 : 1, (i & 2) == 0 ? 0 : 1, (i & 4) == 0 ? 0 : 1);
                if (nativeModel) {
                    point.set(
                            (i & 1) == 0 ? nativeBounds.low().x : nativeBounds.high().x,
                            (i & 2) == 0 ? nativeBounds.low().y : nativeBounds.high().y,
                            (i & 4) == 0 ? nativeBounds.low().z : nativeBounds.high().z);
                }
                transform.transformPosition(point);
                point.add((float) (entity.method_23317() - scene.x),
                        (float) (entity.method_23318() - scene.y),
                        (float) (entity.method_23321() - scene.z));
                includePoint.accept(point);
            }
        }
        // When nothing was measured, the default is a fixed offset of 0.9 and the full zoom.
        if (!Float.isFinite(low.x)) return new Fit(new Vector3f(0, 0.9F, 0), zoom);
        Vector3f size = new Vector3f(high).sub(low);
        float minimumEdge = miniatureWorldFocus ? 0.00001F : 0.15F;
        float scale = Math.min(zoom, Math.min(
                Math.max(1, width - 6) / Math.max(minimumEdge, size.x),
                Math.max(1, height - 6) / Math.max(minimumEdge, size.y)));
        return new Fit(low.add(high).mul(-0.5F).setComponent(2, 0), Math.max(1, scale));
    }

    /**
     * Advances the hovered scene first, so the fit measures the frame being drawn. Nested-doll
     * scenes use animate and others use animateFrame, and hanging-ragdoll animations get one extra
     * animate call.
     */
    public static void previewBody(class_332 context, float zoom, int left, int top, int right, int bottom) {
        DeathScene scene = DeathEffectController.hoverScene();
        if (scene == null) return;
        if (scene.nestedDoll != null) AnimationCatalog.animate(scene);
        else AnimationCatalog.animateFrame(scene);
        if (HangingRagdoll.supports(scene.animation)) AnimationCatalog.animate(scene);
        var dispatcher = net.minecraft.class_310.method_1551().method_1561();
        var renderer = dispatcher.method_3953(scene.avatar);
        var state = renderer.method_62425(scene.avatar, 1);
        // A nested doll may change the zoom cap before fitting.
        float previewZoom = scene.nestedDoll == null ? zoom : scene.nestedDoll.previewScale(zoom);
        Fit fit = fit(scene, previewZoom, right - left, bottom - top);
        state.field_61820 = 0xF000F0;
        state.field_61822 = 0;
        state.field_61823.clear();
        // For HEAVEN, before progress reaches 0.9, a 4-pixel-wide column of colour 0x55FFF0AE is
        // drawn at the horizontal center before the body, so the body lies over it.
        if (scene.animation == DeathAnimationConfig.Animation.HEAVEN && scene.progress() < 0.9F) {
            int center = (left + right) / 2;
            context.method_25294(center - 2, top, center + 2, bottom, 0x55FFF0AE);
        }
        // Uses the same rotation that fit used, so the centered box matches what is drawn.
        context.method_70856(state, fit.scale, fit.offset, previewRotation(scene),
                new Quaternionf(), left, top, right, bottom);
        drawPreviewCaptions(context, scene, left, top, right, bottom);
    }

    /**
     * Draws at most one caption source, checked in this order: claw machine, calendar, airlock,
     * shell game, then catalog cues; each earlier branch returns.
     */
    private static void drawPreviewCaptions(class_332 context, DeathScene scene, int left, int top,
                                            int right, int bottom) {
        // Rectangles 4 pixels or less on either side get no caption.
        if (right - left <= 4 || bottom - top <= 4) return;
        if (scene.clawMachine != null && scene.progress() >= 0.94F) {
            var font = net.minecraft.class_310.method_1551().field_1772;
            String label = scene.clawMachine.claimedAge < 0 ? "PICK ME" : "PRIZE CLAIMED";
            // Shrinks the label to the width less 4 pixels, capped at 1.5. An 80-pixel label in a
            // 100-pixel rectangle gives 96 / 80 = 1.2.
            float scale = Math.min(1.5F, (right - left - 4F) / Math.max(1, font.method_1727(label)));
            var pose = context.method_51448();
            pose.pushMatrix();
            pose.translate((left + right) * 0.5F, top + 3);
            pose.scale(scale, scale);
            context.method_25300(font, label, 0, 0, 0xFFFFE68A);
            pose.popMatrix();
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CALENDAR) {
            CalendarAgeOut.drawPreviewCaption(context, scene, left, top, right - left, bottom - top);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_AIRLOCK_VERDICT) {
            AmongUsEjected.draw(context, scene, left, top, right - left, bottom - top);
            return;
        }
        if (!AnimationCatalog.contains(scene.animation)) return;
        if (scene.shellGame() != null) {
            var font = net.minecraft.class_310.method_1551().field_1772;
            String caption = scene.shellGame().caption();
            // Also limits the text height to 12% of the rectangle, with a cap of 2.
            float scale = Math.min(2, Math.min((right - left - 4F) / Math.max(1, font.method_1727(caption)),
                    (bottom - top) * 0.12F / font.field_2000));
            var pose = context.method_51448();
            pose.pushMatrix();
            pose.translate((left + right) * 0.5F, top + 3F);
            pose.scale(scale, scale);
            context.method_25300(font, caption, 0, 0, 0xFFFFE8A3);
            pose.popMatrix();
            return;
        }
        List<AnimationCatalog.Cue> cues = AnimationCatalog.recipe(scene.animation).props();
        // Only the "Pilot 65" collection stacks active captions downward by the scaled line height
        // plus 1; all others draw at top + 3 on top of each other.
        boolean stacked = "Pilot 65".equals(AnimationCatalog.recipe(scene.animation).collection());
        float nextY = top + 3F;
        // Cues pair with props by index, so only as many as both lists hold are checked; a cue
        // shows while start <= progress < end, and only if its prop is a text display.
        for (int i = 0; i < Math.min(cues.size(), scene.props.size()); i++) {
            AnimationCatalog.Cue cue = cues.get(i);
            if (cue.text() == null || scene.progress() < cue.start() || scene.progress() >= cue.end()) continue;
            if (scene.props.get(i) instanceof net.minecraft.class_8113.class_8123 text) {
                var font = net.minecraft.class_310.method_1551().field_1772;
                float scale = Math.min(3, Math.min((right - left - 4F) / Math.max(1, font.method_27525(text.method_48915())),
                        (bottom - top) * 0.075F / font.field_2000));
                var pose = context.method_51448();
                pose.pushMatrix();
                pose.translate((left + right) * 0.5F, stacked ? nextY : top + 3F);
                pose.scale(scale, scale);
                context.method_27534(font, text.method_48915(), 0, 0, 0xFFFFFFFF);
                pose.popMatrix();
                if (stacked) nextY += font.field_2000 * scale + 1;
            }
        }
    }

    public static void previewProps(class_332 context, float zoom, int left, int top, int right, int bottom) {
    }

    /**
     * Runs only for GUI scenes or hanging-ragdoll animations. Passing the scene origin where the
     * world pass passes the camera places every mesh relative to the scene, which matches the
     * coordinates fit measured.
     */
    public static void submitPreviewProps(DeathScene scene, class_4587 poses, class_11659 consumers,
                                          class_12075 camera) {
        if (!scene.gui && !HangingRagdoll.supports(scene.animation)) return;
        BilliardsTableModel.submit(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        PhotocopierMassProduction.submitPrintedPages(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        PaperAirplaneMesh.submit(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        PaperShredderMesh.submit(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        NestedDollMesh.submit(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        CalendarBoneDust.submit(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        DustfallSand.submit(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        Kamehameha.submitBeam(scene, poses, consumers, new class_243(scene.x, scene.y, scene.z));
        var dispatcher = net.minecraft.class_310.method_1551().method_1561();
        for (var entity : scene.props) {
            // Text displays are skipped here, and skeletons go through the calendar skeleton path
            // with preview set.
            if (entity.method_31481() || entity instanceof net.minecraft.class_8113.class_8123) continue;
            if (entity instanceof net.minecraft.class_1613 skeleton) {
                submitCalendarSkeleton(scene, skeleton, poses, consumers, camera, true);
                continue;
            }
            var renderer = dispatcher.method_3953(entity);
            var state = renderer.method_62425(entity, 1);
            if (scene.gui) state.field_61820 = 0xF000F0;
            state.field_61822 = 0;
            state.field_61823.clear();
            // The push and pop keep each prop's translation from carrying over to the next prop.
            poses.method_22903();
            poses.method_22904(entity.method_23317() - scene.x, entity.method_23318() - scene.y,
                    entity.method_23321() - scene.z);
            renderer.method_3936(state, poses, consumers, camera);
            poses.method_22909();
        }

    }

    /**
     * Turns by pi about Z, then applies pitch about X and yaw about Y. The default is pitch 0.1
     * and yaw -0.28; GOLD, for example, uses -0.45 and -0.9.
     */
    private static Quaternionf previewRotation(DeathScene scene) {
        float pitch = scene.animation == DeathAnimationConfig.Animation.FLOWER_BLOOM
                || scene.animation == DeathAnimationConfig.Animation.GOLD
                || scene.animation == DeathAnimationConfig.Animation.PILOT_SHELL_GAME ? -0.45F
                : scene.animation == DeathAnimationConfig.Animation.GRAVE ? -0.35F
                : scene.animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT ? -0.65F : 0.1F;
        float yaw = scene.animation == DeathAnimationConfig.Animation.GOLD ? -0.9F
                : scene.animation == DeathAnimationConfig.Animation.BATCH01_KI_RECOIL ? -0.95F
                : -0.28F;
        return new Quaternionf().rotationZ((float) Math.PI).rotateX(pitch).rotateY(yaw);
    }

    /**
     * One callback does two passes. Mesh submissions and the calendar skeleton run for every scene
     * whatever visualEffects says; beams are added only when it is on.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            for (DeathScene scene : DeathEffectController.scenes()) {
                BilliardsTableModel.submit(scene, context.matrices(), context.commandQueue(),
                        context.worldState().field_63082.field_63078);
                PhotocopierMassProduction.submitPrintedPages(scene, context.matrices(), context.commandQueue(),
                        context.worldState().field_63082.field_63078);
                PaperAirplaneMesh.submit(scene, context.matrices(), context.commandQueue(),
                        context.worldState().field_63082.field_63078);
                PaperShredderMesh.submit(scene, context.matrices(), context.commandQueue(),
                        context.worldState().field_63082.field_63078);
                NestedDollMesh.submit(scene, context.matrices(), context.commandQueue(),
                        context.worldState().field_63082.field_63078);
                CalendarBoneDust.submit(scene, context.matrices(), context.commandQueue(),
                        context.worldState().field_63082.field_63078);
                DustfallSand.submit(scene, context.matrices(), context.commandQueue(),
                        context.worldState().field_63082.field_63078);
                if (scene.animation == DeathAnimationConfig.Animation.PILOT_CALENDAR) {
                    net.minecraft.class_1613 skeleton = CalendarAgeOut.skeleton(scene);
                    if (skeleton != null) {
                        submitCalendarSkeleton(scene, skeleton, context.matrices(), context.commandQueue(),
                                context.worldState().field_63082, false);
                    }
                }
            }
            if (!DeathAnimationConfig.INSTANCE.visualEffects) return;
            class_4587 poses = context.matrices();
            class_243 camera = context.worldState().field_63082.field_63078;
            for (DeathScene scene : DeathEffectController.scenes()) {
                // Scenes that Kamehameha supports get only their beam and skip the drone and
                // heaven logic.
                if (Kamehameha.supports(scene)) {
                    Kamehameha.submitBeam(scene, poses, context.commandQueue(), camera);
                    continue;
                }
                boolean drone = scene.animation == DeathAnimationConfig.Animation.BATCH01_DRONE_ELIMINATION;
                if (scene.animation != DeathAnimationConfig.Animation.HEAVEN && !drone) continue;
                float progress = scene.progress();
                // The drone beam eases in over progress 0.25 to 0.30 and eases out over 0.76 to
                // 0.80. Heaven eases in over 0 to 0.18 and uses the unsmoothed phase on the way
                // out, from 0.80 to 1.
                float strength = drone
                        ? AnimationTimeline.smooth(AnimationTimeline.phase(progress, 0.25F, 0.30F))
                        * (1 - AnimationTimeline.smooth(AnimationTimeline.phase(progress, 0.76F, 0.80F)))
                        : AnimationTimeline.smooth(AnimationTimeline.phase(progress, 0, 0.18F))
                        * (1 - AnimationTimeline.phase(progress, 0.80F, 1));
                // A strength below 0.01 submits nothing.
                if (strength < 0.01F) continue;
                poses.method_22903();
                Vector3f offset = drone ? FortniteElimination.beamCenter(scene) : new Vector3f();
                // The -0.5 on x and z is applied together with the camera-relative translation; a
                // drone beam is also moved by the scene's beam center.
                poses.method_22904(scene.x + offset.x - camera.field_1352 - 0.5,
                        scene.y + offset.y - camera.field_1351,
                        scene.z + offset.z - camera.field_1350 - 0.5);
                // Drone and heaven pass different counts and colours, and both of the last two
                // arguments are multiplied by strength.
                class_822.method_3545(poses, context.commandQueue(), class_822.field_4338, 1,
                        scene.age, 0, drone ? 3 : 12,
                        drone ? 0xFF35BFFF : 0xFFFFF1C2,
                        (drone ? 0.09F : 0.16F) * strength, (drone ? 0.95F : 0.38F) * strength);
                poses.method_22909();
            }
        });
    }

    /**
     * Skipped when method_5767 returns true or the scale is under 0.005. The transforms read
     * bottom-up as applied to the model: shift down 0.98, scale, turn out of the facing, tilt
     * about Z by the fall angle, turn back, then lift by 0.98 minus skeletonBottom. Scale and tilt
     * therefore pivot 0.98 up the model, and the fall happens in the plane set by sceneFacing.
     */
    private static void submitCalendarSkeleton(DeathScene scene, net.minecraft.class_1613 skeleton,
                                               class_4587 poses, class_11659 consumers, class_12075 camera,
                                               boolean preview) {
        float scale = CalendarAgeOut.skeletonScale(scene);
        if (skeleton.method_5767() || scale < 0.005F) return;
        var dispatcher = net.minecraft.class_310.method_1551().method_1561();
        var renderer = dispatcher.method_3953(skeleton);
        net.minecraft.class_10017 state = renderer.method_62425(skeleton, 1);
        CalendarAgeOut.trackSkeleton(state, scene);
        if (scene.gui) state.field_61820 = 0xF000F0;
        state.field_61822 = 0;
        state.field_61823.clear();
        poses.method_22903();
        // The preview is relative to the scene origin and the world is relative to the camera
        // position.
        if (preview) {
            poses.method_22904(skeleton.method_23317() - scene.x, skeleton.method_23318() - scene.y,
                    skeleton.method_23321() - scene.z);
        } else {
            poses.method_22904(skeleton.method_23317() - camera.field_63078.field_1352,
                    skeleton.method_23318() - camera.field_63078.field_1351,
                    skeleton.method_23321() - camera.field_63078.field_1350);
        }
        poses.method_46416(0, 0.98F - CalendarAgeOut.skeletonBottom(scene), 0);
        poses.method_22907(new Quaternionf().rotationY(
                (float) Math.toRadians(scene.sceneFacing)));
        poses.method_22907(new Quaternionf().rotationZ((float) Math.toRadians(
                CalendarAgeOut.skeletonFall(scene))));
        poses.method_22907(new Quaternionf().rotationY(
                -(float) Math.toRadians(scene.sceneFacing)));
        poses.method_22905(scale, scale, scale);
        poses.method_46416(0, -0.98F, 0);
        renderer.method_3936(state, poses, consumers, camera);
        poses.method_22909();
    }

}
