/*
 * Drives the shredder machine and the paper timeline for one death scene. spawn() creates a State
 * holding the mesh and a display entity for the machine, then positions it via animate(). The
 * static curves map scene progress to page feed, strip output, fade-in and turning, and
 * PaperShredderMesh reads them. effects() plays one-shot sounds tracked in a bit mask, plus a
 * repeating shredding sound while paper moves. root() flattens the player body, and discard()
 * drops the state so a later spawn builds a fresh one.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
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
public final class PaperShredderStrip {
    static final float FEED_TOP = 1.65F;
    static final float OUTLET = FEED_TOP - 0.41F;
    static final float FEED_START = 0.33F;
    static final float FEED_END = 0.72F;
    /**
     * The delay in progress between paper entering the feed and strips starting to leave the
     * outlet.
     */
    static final float TRANSIT = 0.08415789F;

    private PaperShredderStrip() {}

    @Environment(EnvType.CLIENT)
    static final class State {
        final PaperShredderMesh mesh;
        class_8113.class_8122 machine;
        /**
         * Bits of the one-shot sounds already played; lastSoundBatch starts at -1 so batch 0 still
         * plays.
         */
        int soundMask;
        int lastSoundBatch = -1;
        State(DeathScene scene) {
            mesh = new PaperShredderMesh(scene);
        }
    }

    public static void spawn(DeathScene scene, Consumer<class_1297> add) {
        // A scene keeps a single shredder; repeated calls leave the existing state in place.
        if (scene.paperShredder != null)
            return;
        State state = new State(scene);
        // The state is stored before animate runs, because animate reads it from the scene.
        scene.paperShredder = state;
        class_8113.class_8122 machine = class_1299.field_42456.method_5883(scene.level, class_3730.field_16462);
        if (machine == null)
            throw new IllegalStateException("Could not create paper shredder");
        state.machine = machine;
        machine.method_48896(class_811.field_4319);
        class_1799 stack = new class_1799(class_1802.field_8620);
        stack.method_57379(class_9334.field_54199, class_2960.method_60654("deathanimation:mass/paper_shredder_office"));
        machine.method_48897(stack);
        machine.method_48846(new class_8104(15, 15));
        add.accept(machine);
        animate(scene);
    }

    /**
     * The fed length and the output length share one curve, and the output is shifted later by
     * TRANSIT. Both are scaled to the page height 1.9.
     */
    static float consumed(float p) { return 1.9F * AnimationTimeline.phase(p, FEED_START, FEED_END); }
    static float outputLength(float p) { return 1.9F * AnimationTimeline.phase(p, FEED_START + TRANSIT, FEED_END + TRANSIT); }
    static float paperAlpha(float p) { return AnimationTimeline.smooth(AnimationTimeline.phase(p, .065F, .15F)); }
    static float turn(float p) { return AnimationTimeline.smooth(AnimationTimeline.phase(p, .2F, .28F)); }
    static float pageCenterY(float p) {
        return 2.6F + .15F * (1 - AnimationTimeline.smooth(AnimationTimeline.phase(p, .285F, .33F))) - consumed(p);
    }

    public static DeathScene.Root root(DeathScene scene) {
        float p = scene.progress();
        float flatten = AnimationTimeline.smooth(AnimationTimeline.phase(p, .015F, .13F));
        float floor = scene.gui ? 0 : (float) (scene.floorY - scene.y);
        // Over progress 0.015 to 0.13 the body rises 1.8 above the floor, and the last scale
        // factor falls to 0.01 when flatten reaches 1.
        return new DeathScene.Root(0, floor + 1.8F * flatten, 0, 0, scene.sceneFacing, 0, 1 - .15F * flatten, 1, 1 - .99F * flatten);
    }

    public static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        // Every part gets the same fixed motion; the part index is not used.
        return new DeathBodyRig.Motion(false, 0, 0, 0, 0, 0, 0);
    }

    public static void animate(DeathScene scene) {
        State state = scene.paperShredder;
        if (state == null)
            return;
        Quaternionf rotation = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        // The machine is turned by sceneFacing alone, while the mesh uses sceneFacing + 180 with
        // mirrored x. The scale sets its size at 1.7 × 1.65 × 0.84.
        state.machine.method_48849(new class_4590(new Vector3f(), rotation, new Vector3f(1.7F, 1.65F, 0.84F), new Quaternionf()));
        // The y offset 0.825 is half of the 1.65 height scale.
        state.machine.method_5814(scene.x, (scene.gui ? scene.y : scene.floorY) + 0.825F, scene.z);
        // Each pair of fields receives the current coordinate, so the two agree.
        state.machine.field_6014 = state.machine.field_6038 = state.machine.method_23317();
        state.machine.field_6036 = state.machine.field_5971 = state.machine.method_23318();
        state.machine.field_5969 = state.machine.field_5989 = state.machine.method_23321();
        DisplayStateAccess access = (DisplayStateAccess) (Object) state.machine;
        // The render state is rebuilt and marked clean after every reposition.
        access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
        access.deathanimations$refreshSubState(false, 1);
        access.deathanimations$setDirty(false);
        state.mesh.advance(scene);
    }

    public static void effects(DeathScene scene) {
        State state = scene.paperShredder;
        if (state == null)
            return;
        // Each one-shot fires the first time progress reaches its threshold. The last one comes
        // 0.015 after the strips are released.
        sound(scene, state, 1, .16F, class_3417.field_17481, .35F, .90F);
        sound(scene, state, 2, FEED_START, class_3417.field_15134, .34F, .78F);
        sound(scene, state, 4, FEED_START + TRANSIT, class_3417.field_59992, .40F, 1.15F);
        sound(scene, state, 8, .8191579F, class_3417.field_15228, .32F, .68F);
        float p = scene.progress();
        // Shredding noise repeats every 7 ticks while paper is being fed
        int batch = (int) ((p - FEED_START) * AnimationTimeline.ticks(scene.animation) / 7.0F);
        if (p >= FEED_START && p <= FEED_END + TRANSIT && batch > state.lastSoundBatch) {
            state.lastSoundBatch = batch;
            if (DeathAnimationConfig.INSTANCE.sounds)
                scene.level.method_8486(scene.x, scene.floorY + 1.4D, scene.z, class_3417.field_59992, class_3419.field_15248, scene.gui ? 0.065F : 0.16F, .86F + (batch % 3) * .09F, false);
        }
    }

    private static void sound(DeathScene scene, State state, int bit, float at, class_3414 sound, float volume, float pitch) {
        // The bit is set even when sounds are turned off, so enabling them later does not replay a
        // passed cue.
        if (scene.progress() < at || (state.soundMask & bit) != 0)
            return;
        state.soundMask |= bit;
        if (DeathAnimationConfig.INSTANCE.sounds)
            scene.level.method_8486(scene.x, scene.floorY + 1.4D, scene.z, sound, class_3419.field_15248, volume * (scene.gui ? 0.25F : 1.0F), pitch, false);
    }

    public static void discard(DeathScene scene) {
        scene.paperShredder = null;
    }
}
