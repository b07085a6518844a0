/*
 * Drives the domino-bridge death. Nine display entities stand along negative local z from the
 * victim and topple according to a shared DominoChainPhysics run, with the larger last tile
 * landing on the victim. spawn builds the per-scene State on scene.dominoBridge and places the
 * tiles once. animate, root, pose, cameraShake and effects then read the physics at the scene's
 * current progress, and discard drops the state. Each public method does nothing, or returns rest
 * values, when no state exists.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class DominoBridgeCollapse {
    private static final int COUNT = 9;

    private DominoBridgeCollapse() {}

    /**
     * soundMask bit 1 marks the impact sounds as played and bit 2 the impact particles.
     * contactHeard does the same for each tile contact, and impactProgress is the impact tick as a
     * fraction of the scene length.
     */
    @Environment(EnvType.CLIENT)
    static final class State {
        final List<Tile> tiles = new ArrayList<>();
        DominoChainPhysics physics;
        int soundMask;
        final boolean[] contactHeard = new boolean[COUNT];
        float impactProgress;
        float playerX = 0, playerZ = 0;
    }

    @Environment(EnvType.CLIENT)
    private record Tile(class_8113.class_8122 display, float x, float z) {}

    /**
     * Scales progress (0 to 1) by the recipe length to get a physics tick. Callers must first
     * check that scene.dominoBridge exists.
     */
    private static double[] angles(DeathScene scene) {
        return scene.dominoBridge.physics.sample(
                scene.progress() * AnimationCatalog.recipe(scene.animation).ticks()
        );
    }

    /**
     * bodyScale spans 0.08 to 1, so wreck maps the crush onto 0 to 1; for example, width 0.54
     * gives wreck 0.5. The last three arguments become 1 + 0.8 * wreck, width and 1 + 0.6 * wreck,
     * which is 1.8, 0.08 and 1.6 when fully crushed.
     */
    public static DeathScene.Root root(DeathScene scene) {
        float width = scene.dominoBridge == null ? 1.0f : (float) DominoChainPhysics.bodyScale(angles(scene)[8]);
        float wreck = (1.0f - width) / 0.92f;
        return new DeathScene.Root(0.0f, (float) (scene.floorY - scene.y) + 0.005f, 0.0f, 0.0f,
                scene.sceneFacing, 0.0f, 1.0f + 0.8f * wreck, width, 1.0f + 0.6f * wreck);
    }

    /**
     * Fixed bends in degrees, mirrored by side between parts 2 and 3 and between parts 4 and 5,
     * are scaled by wreck so the pose grows with the crush. Part 2 at wreck 0.5 gets pitch -37.5
     * and roll -20 degrees; parts not listed stay at zero.
     */
    public static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        float width = scene.dominoBridge == null ? 1.0f : (float) DominoChainPhysics.bodyScale(angles(scene)[8]);
        float wreck = (1.0f - width) / 0.92f;
        float side = part == 2 || part == 4 ? -1.0f : 1.0f;
        float pitch = part == 0 ? 18.0f
                : (part == 2 || part == 3 ? -75.0f
                : (part == 4 || part == 5 ? -side * 10.0f : 0.0f));
        float yaw = part == 0 ? 7.0f : 0.0f;
        float roll = part == 2 || part == 3 ? side * 40.0f
                : (part == 4 || part == 5 ? side * 10.0f : 0.0f);
        float degrees = 0.017453292f;
        return new DeathBodyRig.Motion(false, 0, 0, 0,
                pitch * degrees * wreck, yaw * degrees * wreck,
                roll * degrees * wreck);
    }

    public static void spawn(DeathScene scene, Consumer<class_1297> add) {
        // Repeated calls stop here, so tiles are created only once per scene.
        if (scene.dominoBridge != null) return;
        State state = new State();
        // The state is stored before animate runs, because animate reads it from the scene.
        scene.dominoBridge = state;
        int ticks = AnimationCatalog.recipe(scene.animation).ticks();
        state.physics = DominoChainPhysics.forDuration(ticks);
        state.impactProgress = (float) (state.physics.impactTick / ticks);
        for (int i = 0; i < COUNT; i++) {
            // Models cycle through six names, so tiles 6 to 8 reuse the models of tiles 0 to 2.
            state.tiles.add(new Tile(makeDisplay(scene, add, "domino_tile_" + (i % 6)), 0.0f, (float) state.physics.pivotZ[i]));
        }
        animate(scene);
    }

    private static class_8113.class_8122 makeDisplay(DeathScene scene, Consumer<class_1297> add, String model) {
        class_8113.class_8122 display = class_1299.field_42456.method_5883(scene.level,
                class_3730.field_16462);
        if (display == null) throw new IllegalStateException("Could not create domino display");
        display.method_48896(class_811.field_4319);

        class_1799 stack = new class_1799(class_1802.field_8620);
        stack.method_57379(class_9334.field_54199, class_2960.method_60655(
                "deathanimation", "mass/" + model));
        display.method_48897(stack);
        display.method_48846(new class_8104(15, 15));
        add.accept(display);
        return display;
    }

    /**
     * The tilt is applied after the facing rotation, so each tile falls about its own local X
     * axis. Scale divides width by 0.875 and depth by 0.25 and uses height as is: a 0.9-wide tile
     * gets 1.03, and the 1.8-wide last tile gets 2.06.
     */
    public static void animate(DeathScene scene) {
        State state = scene.dominoBridge;
        if (state == null) return;
        double[] angleValues = angles(scene);
        for (int i = 0; i < COUNT; i++) {
            Tile tile = state.tiles.get(i);
            DominoChainPhysics physics = state.physics;
            Vector3f pos = world(scene, 0.0f, (float) physics.centerZ(i, angleValues[i]));
            Quaternionf rotation = new Quaternionf()
                    .rotationY((float) Math.toRadians(scene.sceneFacing))
                    .rotateX((float) angleValues[i]);
            tile.display.method_48849(new class_4590(new Vector3f(), rotation,
                    new Vector3f((float) physics.width[i] / 0.875f, (float) physics.height[i],
                            (float) physics.depth[i] / 0.25f), new Quaternionf()));
            tile.display.method_5814(scene.x + pos.x, scene.floorY + physics.centerY(i, angleValues[i]), scene.z + pos.z);
            // Copies each new coordinate into both pairs of prior-position fields, then rebuilds
            // the render state through the mixin accessor. The display therefore shows this exact
            // placement, with no older position to blend from.
            tile.display.field_6014 = tile.display.field_6038 = tile.display.method_23317();
            tile.display.field_6036 = tile.display.field_5971 = tile.display.method_23318();
            tile.display.field_5969 = tile.display.field_5989 = tile.display.method_23321();
            DisplayStateAccess access = (DisplayStateAccess) tile.display;
            access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
            access.deathanimations$refreshSubState(false, 1.0f);
            access.deathanimations$setDirty(false);
        }
    }

    private static float impactProgress(DeathScene scene) {
        return scene.dominoBridge == null ? 1.0f : scene.dominoBridge.impactProgress;
    }

    /**
     * Shakes only during the 11 ticks after impact, and never for GUI or preview scenes. Strength
     * falls linearly from 0.028 (0.014 at 5.5 ticks). Unequal sine frequencies, with a 40 percent
     * vertical share, keep the axes out of step.
     */
    public static class_243 cameraShake(DeathScene scene) {
        if (scene.gui || scene.preview || scene.dominoBridge == null) return class_243.field_1353;
        float ticks = AnimationCatalog.recipe(scene.animation).ticks();
        float elapsed = scene.age - impactProgress(scene) * ticks;
        if (elapsed < 0 || elapsed > 11) return class_243.field_1353;
        float strength = 0.028f * (1.0f - elapsed / 11.0f);
        return new class_243(Math.sin(scene.age * 4.7f) * strength, Math.sin(scene.age * 7.1f) * strength * 0.4f, Math.cos(scene.age * 4.1f) * strength);
    }

    public static void effects(DeathScene scene) {
        State state = scene.dominoBridge;
        if (state == null || state.tiles.isEmpty()) return;
        float now = scene.age;
        // Stops before the last tile because contactTicks has one entry per adjacent pair. A NaN
        // tick compares false, so a contact absent from the simulation sounds on the first call.
        for (int i = 0; i < state.tiles.size() - 1; i++) {
            Tile tile = state.tiles.get(i);
            float hitTick = (float) state.physics.contactTicks[i];
            if (now < hitTick || state.contactHeard[i]) continue;
            // Marked even when sounds are off, so enabling them later replays nothing.
            state.contactHeard[i] = true;
            if (DeathAnimationConfig.INSTANCE.sounds) {
                Vector3f pos = world(scene, tile.x, tile.z);
                scene.level.method_8486(scene.x + pos.x, scene.floorY + 1.0, scene.z + pos.z,
                        class_3417.field_14699, class_3419.field_15248,
                        scene.gui ? 0.12f : 0.24f, 0.7f + (i % 3) * 0.08f, false);
            }
        }

        float impact = impactProgress(scene);
        // Both bits are set regardless of the sound and effect settings. Each impact event
        // therefore fires at most once per scene, on the first call whose progress reaches the
        // impact point.
        if ((state.soundMask & 1) == 0 && scene.progress() >= impact) {
            state.soundMask |= 1;
            Vector3f target = world(scene, state.playerX, state.playerZ);
            if (DeathAnimationConfig.INSTANCE.sounds) {
                scene.level.method_8486(scene.x + target.x, scene.floorY + 0.45, scene.z + target.z,
                        class_3417.field_14833, class_3419.field_15248, scene.gui ? 0.24f : 1.0f, 0.46f, false);
            }
            if (DeathAnimationConfig.INSTANCE.sounds) {
                scene.level.method_8486(scene.x + target.x, scene.floorY + 0.35, scene.z + target.z,
                        class_3417.field_15152.comp_349(), class_3419.field_15248, scene.gui ? 0.1f : 0.32f, 0.68f, false);
            }
        }

        if ((state.soundMask & 2) == 0 && scene.progress() >= impact) {
            state.soundMask |= 2;
            if (DeathAnimationConfig.INSTANCE.visualEffects && !scene.gui) {
                Vector3f target = world(scene, state.playerX, state.playerZ);
                // A ring of 22 particles at even angles, with radius 0.28 to 0.58 set by i % 4 and
                // height stepping by 0.09 with i % 5, each moving outward at 0.08.
                for (int i = 0; i < 22; i++) {
                    double angle = i * Math.PI * 2.0 / 22.0;
                    double rad = 0.28 + (i % 4) * 0.10;
                    EffectParticles.add(
                            scene,
                            new class_2388(class_2398.field_11217, class_2246.field_10445.method_9564()),
                            scene.x + target.x + Math.cos(angle) * rad,
                            scene.floorY + 0.06 + (i % 5) * 0.09,
                            scene.z + target.z + Math.sin(angle) * rad,
                            Math.cos(angle) * 0.08,
                            0.04 + (i % 3) * 0.035,
                            Math.sin(angle) * 0.08
                    );
                }
                for (int i = 0; i < 12; i++) {
                    EffectParticles.add(
                            scene,
                            class_2398.field_11204,
                            scene.x + target.x + (Math.random() - 0.5) * 1.2,
                            scene.floorY + 0.10 + Math.random() * 0.45,
                            scene.z + target.z + (Math.random() - 0.5) * 1.0,
                            (Math.random() - 0.5) * 0.07,
                            0.025 + Math.random() * 0.055,
                            (Math.random() - 0.5) * 0.07
                    );
                }
            }
        }
    }

    /**
     * Rotates a local (x, 0, z) offset by the facing about the vertical axis; at 90 degrees, (0,
     * 0, -1) becomes (-1, 0, 0).
     */
    private static Vector3f world(DeathScene scene, float x, float z) {
        return new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing))
                .transform(new Vector3f(x, 0.0f, z));
    }

    /**
     * Only drops the reference; the displays handed to add are not removed here.
     */
    public static void discard(DeathScene scene) {
        scene.dominoBridge = null;
    }
}
