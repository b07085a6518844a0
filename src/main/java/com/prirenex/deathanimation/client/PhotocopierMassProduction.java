/*
 * Builds a client-side photocopier death animation. The player's body rises, lies flat on top of a
 * copier made of two display entities, and a scanner bar sweeps under it. The copier then prints
 * 220 sheets that slide out, fall and pile up in front, and the body shrinks away at the end.
 * start creates the shared State on the scene and places the entities. animate is driven by scene
 * progress and spawns sheets and moves the entities; submitPrintedPages draws every spawned sheet
 * with the player's skin; effects plays the sounds once each. All of them read scene.photocopier
 * and do nothing once discard has cleared it.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_4590;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Photocopier's own printer pose and its cabinet, scanner and paper.
 */
@Environment(EnvType.CLIENT)
public final class PhotocopierMassProduction {
    /**
     * Number of sheets printed; printPhase spreads them between PRINT_START and PRINT_END.
     */
    private static final int TOTAL_COPIES = 220;
    private static final float SCANNER_Y = 1.79F;
    /**
     * Progress window in which the scanner bar is shown and sweeps from z -1.01 to 1.01.
     */
    private static final float SCAN_START = 0.23F;
    private static final float SCAN_END = 0.42F;
    /**
     * printPhase maps copy 0 to 0.46 and copy 219 to 0.46 + 0.48 = 0.94, which equals PRINT_END.
     */
    private static final float PRINT_START = 0.46F;
    private static final float PRINT_END = 0.94F;
    /**
     * Height at which sheets leave the copier and from which they fall freely.
     */
    private static final float OUTPUT_Y = 1.05F;
    private static final float OUTPUT_Z = -1.135F;
    /**
     * Page size in scene units; a sheet's quads span half of each value either side of its centre.
     */
    private static final float PAGE_W = 0.49F;
    private static final float PAGE_H = 0.69F;
    /**
     * Upper limit, in progress units, for a sheet to slide fully out of the copier.
     */
    private static final float FEED_TIME = 0.035F;
    private static final class_2960 WHITE = class_2960.method_60654("deathanimation:textures/entity/white_skin.png");

    private PhotocopierMassProduction() {}

    @Environment(EnvType.CLIENT)
    private record Sheet(float start, float targetX, float targetZ, float yaw, int index, float groundY) {}
    @Environment(EnvType.CLIENT)
    private record SheetPose(float x, float y, float z, float visibleTop, Quaternionf rotation) {}

    @Environment(EnvType.CLIENT)
    static final class State {
        /**
         * nextCopy is the next sheet index to spawn, soundMask holds the one-shot sound bits, and
         * lastProgress detects a rewind of progress.
         */
        final PrintedPlayerPage print;
        final List<Sheet> sheets = new ArrayList<>(TOTAL_COPIES);
        class_8113.class_8122 cabinet;
        class_8113.class_8115 scanner;
        int nextCopy;
        int soundMask;
        int lastPrintSoundBatch;
        float lastProgress;

        State(DeathScene scene) { this.print = new PrintedPlayerPage(scene); }
    }

    public static void start(DeathScene scene, Consumer<class_1297> add) {
        // A second call for the same scene keeps the existing copier instead of adding duplicate
        // entities.
        if (scene.photocopier != null) { return; }
        State state = new State(scene);
        scene.photocopier = state;
        state.cabinet = (class_8113.class_8122) class_1299.field_42456.method_5883(scene.level, class_3730.field_16462);
        state.scanner = (class_8113.class_8115) class_1299.field_42460.method_5883(scene.level, class_3730.field_16462);
        if (state.cabinet == null || state.scanner == null) {
            throw new IllegalStateException("Could not create office copier");
        }
        class_1799 cabinetStack = new class_1799(class_1802.field_8407);
        cabinetStack.method_57379(class_9334.field_54199, class_2960.method_60654("deathanimation:mass/refined_prop_photocopier_lime"));
        state.cabinet.method_48897(cabinetStack);
        state.cabinet.method_48896(class_811.field_4319);
        // Both entities get a fixed 15, 15 brightness, so the copier does not darken with the
        // surrounding light.
        state.cabinet.method_48846(new class_8104(15, 15));
        state.scanner.method_48883(class_2246.field_10174.method_9564());
        state.scanner.method_48846(new class_8104(15, 15));
        add.accept(state.cabinet);
        add.accept(state.scanner);
        // Positions the new entities right away, so the first frame does not show them at their
        // spawn point.
        animate(scene);
    }

    public static DeathScene.Root root(DeathScene scene) {
        float p = scene.progress();
        // rise runs from 0 to 1 between progress 0.025 and 0.2, and absorbed from 0 to 1 between
        // 0.955 and 1.
        float rise = AnimationTimeline.phase(p, 0.025F, 0.200F);
        float r = AnimationTimeline.smooth(rise);
        float absorbed = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.955F, 1F));
        DeathScene.Root flat = new DeathScene.Root(0, 0, 0, -90F, scene.sceneFacing, 0, 0.92F, 0.92F, 0.92F, 0.9F);
        // Height that puts the lowest point of the flat pose at 1.802, just above the scanner at
        // 1.796.
        float sittingFloor = 1.8019999F - Acrobatics.minimumY(scene, flat);
        // Lerps up to the sitting height plus a hop that peaks at 0.68 when rise is 0.5 (sin of
        // pi/2 is 1), then sinks by 0.35 while absorbed.
        float y = class_3532.method_16439(r, 0, sittingFloor) + 0.68F * (float)Math.sin(Math.PI * rise) - 0.35F * absorbed;
        Vector3f offset = world(scene, -0.195F * r, class_3532.method_16439(r, -1.85F, 0));
        // Shrinks from 1 to 0.92 while lying down, then to 2% of that at full absorption.
        float scale = class_3532.method_16439(r, 1, 0.92F) * (1 - 0.98F * absorbed);
        return new DeathScene.Root(offset.x, (scene.gui ? 0 : (float)(scene.floorY - scene.y)) + y, offset.z,
                -90F * r, scene.sceneFacing, -8F * (float)Math.sin(Math.PI * rise), scale, scale, scale, 0.9F);
    }

    public static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        // Bends peak at mid-rise and fall back to zero once rise reaches 1, so the limbs only flex
        // during the hop.
        float rise = (float)Math.sin(Math.PI * AnimationTimeline.phase(scene.progress(), 0.025F, 0.200F));
        float bend = switch (part) {
            case 0 -> -10F * rise;
            case 2, 3 -> -50F * rise;
            case 4 -> 15F * rise;
            case 5 -> -15F * rise;
            default -> 0;
        };
        float outward = part == 2 ? 18F * rise : part == 3 ? -18F * rise : 0;
        float absorbed = AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), 0.955F, 1F));
        // The last value fades from 1 to 0 as the body is absorbed.
        return new DeathBodyRig.Motion(false, 0, 0, 0, (float)Math.toRadians(bend), 0, (float)Math.toRadians(outward), -1, 1 - absorbed);
    }

    public static void animate(DeathScene scene) {
        State state = scene.photocopier;
        if (state == null) { return; }
        float p = scene.progress();
        // When progress goes backwards the sheets and sound state are cleared, so replaying the
        // animation rebuilds them.
        if (p < state.lastProgress) {
            state.sheets.clear();
            state.nextCopy = 0;
            state.soundMask = 0;
            state.lastPrintSoundBatch = 0;
        }
        state.lastProgress = p;
        while (state.nextCopy < TOTAL_COPIES && p >= printPhase(state.nextCopy)) {
            int index = state.nextCopy++;
            // Multiplication binds before the XOR, so each index gets its own seed, and a rebuild
            // after a rewind gives the same layout.
            Random random = new Random(scene.seed ^ index * -7046029254386353131L);
            // Resting spots lie in x from -0.925 to 0.925 and z from -3.5 to -1.85.
            float targetX = (random.nextFloat() - 0.5F) * 1.85F;
            float targetZ = -1.85F - random.nextFloat() * 1.65F;
            float groundY = 0.004F;
            for (Sheet other : state.sheets) {
                // Thresholds are 1.15 page widths and heights; each overlapping earlier sheet
                // lifts this one 0.002 above it, so later sheets stack on top.
                if (Math.abs(other.targetX - targetX) < 0.5635F
                        && Math.abs(other.targetZ - targetZ) < 0.7935F) {
                    groundY = Math.max(groundY, other.groundY + 0.002F);
                }
            }
            state.sheets.add(new Sheet(printPhase(index), targetX, targetZ, (random.nextFloat() - 0.5F) * 0.70F, index, groundY));
        }

        Quaternionf facing = new Quaternionf().rotationY((float)Math.toRadians(scene.sceneFacing));
        set(scene, state.cabinet, 0, 0, 0, new Vector3f(2), facing, false);
        boolean scanning = p >= SCAN_START && p < SCAN_END;
        float scanProgress = class_3532.method_16439(AnimationTimeline.phase(p, SCAN_START, SCAN_END), -1.01F, 1.01F);
        set(scene, state.scanner, -0.195F, 1.796F, scanProgress,
                scanning ? new Vector3f(1.470F, 0.009F, 0.045F) : new Vector3f(0.00001F), facing, true);
    }

    private static float printPhase(int index) {
        // The exponent below 1 makes copies speed up: copy 1 prints at about 0.496, 0.036 after
        // copy 0, while the last gap is about 0.001.
        return PRINT_START + 0.48F * (float)Math.pow(index / (double)(TOTAL_COPIES - 1), 0.48D);
    }

    private static float clock(DeathScene scene) {
        float partial = class_310.method_1551().method_61966().method_60637(false);
        // Adds the partial tick so sheet motion is interpolated between ticks instead of stepping
        // once per tick.
        return (scene.age + partial * DeathAnimationConfig.INSTANCE.animationSpeed) / AnimationTimeline.ticks(scene.animation);
    }

    private static SheetPose sheetPose(Sheet sheet, float time, int ticks) {
        // Feeding takes at most 85% of the gap to the next copy, so each sheet is fully out before
        // the next starts; copy 0 gets 0.85 × 0.036 ≈ 0.031.
        float feedTime = sheet.index == TOTAL_COPIES - 1
                ? 0.055F : Math.min(FEED_TIME, 0.85F * (printPhase(sheet.index + 1) - sheet.start));
        float feed = AnimationTimeline.phase(time, sheet.start, sheet.start + feedTime);
        if (feed < 1) {
            // While feeding, the page slides from z -0.79 to -1.48 and visibleTop grows from
            // -0.345 to 0.345.
            return new SheetPose(0, OUTPUT_Y, -0.78999996F - PAGE_H * feed, -PAGE_H * 0.5F + PAGE_H * feed, new Quaternionf());
        }
        // Converts progress since the end of feeding into seconds at 20 ticks per second.
        float seconds = Math.max(0, (time - sheet.start - feedTime) * ticks / 20F);
        float layer = sheet.groundY;
        // Free-fall time from OUTPUT_Y down to the sheet's layer, matching the 4.9 s² drop below.
        float fallTime = (float)Math.sqrt(2 * (OUTPUT_Y - layer) / 9.8D);
        float t = Math.min(1, seconds / fallTime);
        float startZ = -1.48F;
        float x = sheet.targetX * AnimationTimeline.smooth(t);
        float z = class_3532.method_16439(t, startZ, sheet.targetZ);
        float y = Math.max(layer, OUTPUT_Y - 4.9F * seconds * seconds);
        // Flutter is zero when the fall starts and when it ends, because of the sin(pi t) factor.
        float flutter = 0.12F * (float)Math.sin(seconds * 22F + sheet.index * 0.8F) * (float)Math.sin(Math.PI * t);
        Quaternionf rotation = new Quaternionf().rotationY(sheet.yaw * AnimationTimeline.smooth(t)).rotateX(flutter).rotateZ(-flutter * 0.55F);
        // Keep the tilted page's lowest corner above its resting layer.
        float extent = Math.abs(rotation.transform(new Vector3f(PAGE_W * 0.5F, 0, 0)).y)
                + Math.abs(rotation.transform(new Vector3f(0, 0, PAGE_H * 0.5F)).y);
        y = Math.max(y, layer + extent);
        return new SheetPose(x, y, z, PAGE_H * 0.5F, rotation);
    }

    public static void submitPrintedPages(DeathScene scene, class_4587 poses,
            class_11659 collector, class_243 relativeTo) {
        State state = scene.photocopier;
        // Nothing is drawn until the first sheet has been spawned.
        if (state == null || state.sheets.isEmpty()) { return; }
        state.print.refresh(scene);
        class_2960 skin = scene.avatar.method_52814().comp_1626().comp_3627();
        float time = clock(scene);
        // Uses the smaller of the two scales, so the skin patches fit the page.
        float fit = Math.min(0.32666665F, 0.3268421F);
        for (Sheet sheet : state.sheets) {
            SheetPose page = sheetPose(sheet, time, AnimationTimeline.ticks(scene.animation));
            // Skips sheets that have not yet started to emerge, since visibleTop starts at -0.345.
            if (page.visibleTop <= -0.34499F) { continue; }
            Vector3f offset = world(scene, page.x, page.z);
            poses.method_22903();
            poses.method_22904(
                    scene.x + offset.x - relativeTo.field_1352,
                    (scene.gui ? scene.y : scene.floorY) + page.y - relativeTo.field_1351,
                    scene.z + offset.z - relativeTo.field_1350);
            poses.method_22907(new Quaternionf().rotationY((float)Math.toRadians(scene.sceneFacing)).mul(page.rotation));
            collector.method_73483(poses, class_12249.method_75990(WHITE), (pose, vertices) -> {
                // The front face at height 0 and the back face just below it use opposite winding,
                // so each is seen from its own side.
                quad(vertices, pose, -PAGE_W * 0.5F, -PAGE_H * 0.5F, PAGE_W * 0.5F,
                        page.visibleTop, 0, 0, 0, 1, 1, false);
                quad(vertices, pose, -PAGE_W * 0.5F, -PAGE_H * 0.5F, PAGE_W * 0.5F,
                        page.visibleTop, -0.001F, 0, 0, 1, 1, true);
            });
            collector.method_73483(poses, class_12249.method_75990(skin), (pose, vertices) -> {
                for (PrintedPlayerPage.Patch patch : state.print.patches) {
                    // Patches with material 0 are not drawn.
                    if (patch.material() == 0) { continue; }
                    float bottom = (patch.bottom() - 0.95F) * fit;
                    float top = Math.min((patch.top() - 0.95F) * fit, page.visibleTop);
                    if (top <= bottom) { continue; }
                    float fullHeight = (patch.top() - patch.bottom()) * fit;
                    // Crops the texture in step with the clipped height instead of squashing it: a
                    // half-emerged patch ends halfway between v1 and v0.
                    float topV = class_3532.method_16439((top - bottom) / fullHeight, patch.v1(), patch.v0());
                    quad(vertices, pose, patch.left() * fit, bottom, patch.right() * fit, top,
                            patch.material() == 2 ? 0.0007F : 0.0004F, patch.u0(), topV,
                            patch.u1(), patch.v1(), false);
                }
            });
            poses.method_22909();
        }
    }

    private static void quad(class_4588 out, class_4587.class_4665 pose,
            float left, float bottom, float right, float top, float y, float u0, float v0, float u1, float v1, boolean back) {
        // Quads lie flat in the XZ plane at height y, with page bottom and top along z; back
        // reverses the corner order.
        vertex(out, pose, left, y, bottom, u0, v1, back);
        if (back) { vertex(out, pose, right, y, bottom, u1, v1, true); vertex(out, pose, right, y, top, u1, v0, true); vertex(out, pose, left, y, top, u0, v0, true); }
        else { vertex(out, pose, left, y, top, u0, v0, false); vertex(out, pose, right, y, top, u1, v0, false); vertex(out, pose, right, y, bottom, u1, v1, false); }
    }

    private static void vertex(class_4588 out, class_4587.class_4665 pose,
            float x, float y, float z, float u, float v, boolean back) {
        // Colour -1 draws the vertices with white, opaque colour, and the normal points up for the
        // front and down for the back.
        out.method_61032(pose, new Vector3f(x, y, z)).method_39415(-1).method_22913(u, v).method_22922(class_4608.field_21444)
                .method_60803(15728880).method_61959(pose, new Vector3f(0, back ? -1 : 1, 0));
    }

    private static void set(DeathScene scene, class_8113 display, float x, float y, float z,
            Vector3f scale, Quaternionf rotation, boolean centeredBlock) {
        Vector3f center = world(scene, x, z);
        // For centred blocks, shifts by half the rotated scale so the scaled cube is centred on
        // the point rather than extending from its corner.
        Vector3f shift = centeredBlock ? rotation.transform(new Vector3f(scale).mul(-0.5F)) : new Vector3f();
        display.method_48849(new class_4590(shift, rotation, scale, new Quaternionf()));
        display.method_5814(scene.x + center.x, (scene.gui ? scene.y : scene.floorY) + y, scene.z + center.z);
        // Sets each pair of position fields to the coordinate just set, so no stale value is left
        // between frames.
        display.field_6014 = display.field_6038 = display.method_23317(); display.field_6036 = display.field_5971 = display.method_23318(); display.field_5969 = display.field_5989 = display.method_23321();
        DisplayStateAccess access = (DisplayStateAccess)display;
        // Rebuilds the render state from the new transform and clears the dirty flag through the
        // mixin accessor.
        access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
        access.deathanimations$refreshSubState(false, 1F);
        access.deathanimations$setDirty(false);
    }

    private static Vector3f world(DeathScene scene, float x, float z) {
        // Turns a scene-local x and z into a world offset by rotating around Y by the scene
        // facing.
        return new Quaternionf().rotationY((float)Math.toRadians(scene.sceneFacing)).transform(new Vector3f(x, 0, z));
    }

    public static void effects(DeathScene scene) {
        State state = scene.photocopier;
        if (state == null) { return; }
        sound(scene, state, 1, 0.025F, class_3417.field_14706, 0.35F, 0.8F);
        sound(scene, state, 2, 0.200F, class_3417.field_15048, 0.4F, 0.85F);
        sound(scene, state, 4, SCAN_START, class_3417.field_14703, 0.18F, 1.7F);
        sound(scene, state, 8, PRINT_START, class_3417.field_15134, 0.35F, 1.1F);
        sound(scene, state, 16, PRINT_END, class_3417.field_15228, 0.5F, 0.65F);
        // One print sound per 8 copies, so 27 batches over the 220 copies; pitch rises with
        // progress.
        int batch = state.nextCopy / 8;
        if (batch > state.lastPrintSoundBatch) {
            state.lastPrintSoundBatch = batch;
            if (DeathAnimationConfig.INSTANCE.sounds) {
                scene.level.method_8486(scene.x, scene.floorY + OUTPUT_Y, scene.z,
                        class_3417.field_17481, class_3419.field_15248, scene.gui ? 0.08F : 0.22F,
                        1.1F + scene.progress() * 0.4F, false);
            }
        }
    }

    private static void sound(DeathScene scene, State state, int bit, float at, class_3414 event, float volume, float pitch) {
        // Each bit fires once, until a rewind in animate clears soundMask.
        if (scene.progress() < at || (state.soundMask & bit) != 0) { return; }
        // The bit is set even when sounds are off, so the cue is not played late if sounds are
        // turned on mid-animation.
        state.soundMask |= bit;
        if (DeathAnimationConfig.INSTANCE.sounds) {
            scene.level.method_8486(scene.x, scene.floorY + 1.1D, scene.z, event, class_3419.field_15248,
                    volume * (scene.gui ? 0.25F : 1), pitch, false);
        }
    }

    public static void discard(DeathScene scene) { scene.photocopier = null; }
}
