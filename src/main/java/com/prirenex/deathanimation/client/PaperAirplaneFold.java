/*
 * Drives a client-side death animation in which the player is squashed flat, replaced by a printed
 * paper sheet that folds into a paper airplane, and launched forward. Everything is keyed off
 * scene.progress(). root places the body or sheet, and paperAlpha fades the sheet. animate spawns
 * trail particles after launch, and effects fires one-shot sound cues. spawn must run first to
 * attach a State to the scene; animate and effects do nothing until it exists, and discard
 * detaches it.
 */
package com.prirenex.deathanimation.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Death animation that prints the player onto a sheet of paper, folds it into a paper airplane
 * and launches it away from the player's position.
 */
@Environment(EnvType.CLIENT)
public final class PaperAirplaneFold {
    /**
     * LAUNCH is the progress at which the sheet starts flying; WORLD_FLIGHT_DISTANCE is how far
     * along the facing direction it ends up outside the GUI.
     */
    static final float LAUNCH = 0.91f; static final float WORLD_FLIGHT_DISTANCE = 96.0f;
    /**
     * One bit per sound cue in effects: nine fold cues plus two more make eleven bits, or 2047.
     */
    static final int ALL_SOUND_CUES = (1 << 11) - 1;
    /**
     * Progress thresholds of the fold sounds; entry i uses bit i of State.soundMask and pitch .85
     * + i * .045, rising to 1.21 for the last.
     */
    private static final float[] FOLD_SOUNDS = { .21f, .27f, .34f, .42f, .50f, .58f, .67f, .745f, .80f };

    /**
     * Per-scene state: the folding mesh, the bits of sound cues already fired, and the last tick
     * that spawned a trail particle, which starts at -1 so tick 0 can still spawn one.
     */
    @Environment(EnvType.CLIENT)
    static final class State { final PaperAirplaneMesh.Print print; int soundMask; int lastTrailTick = -1;
        State(DeathScene s) { print = new PaperAirplaneMesh.Print(s); } }
    private PaperAirplaneFold() {}

    /** Until the sheet takes over, the player is flattened towards the floor. */
    public static DeathScene.Root root(DeathScene scene) {
        // From progress .15 on, only the sheet is positioned.
        if (scene.progress() >= .15f) return sheetRoot(scene);
        // Over progress .02–.12 the body is raised by up to .25 and scaled to .85, .90 and .01 on
        // x, y and z, ending nearly flat in depth. Outside the GUI it is also shifted by floorY -
        // y to sit on the floor.
        float folding = AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), .02f,.12f));
        float groundPenetration = scene.gui ? 0f : (float)(scene.floorY - scene.y);
        return new DeathScene.Root(0, groundPenetration + .25f * folding, 0, 0, scene.sceneFacing, 0,
                1f - .15f * folding, 1f - .10f * folding, 1f - .99f * folding);
    }
    static DeathScene.Root sheetRoot(DeathScene scene) {
        float progress = scene.progress();
        // flight runs from 0 at LAUNCH to 1 at the end.
        float flight = AnimationTimeline.phase(progress, LAUNCH, 1f);
        float windUp = AnimationTimeline.smooth(AnimationTimeline.phase(progress,.88f,.905f));
        // Before launch the sheet is pulled back by up to 1.2 during the .88–.905 wind-up.
        float along = -1.2f * windUp;
        if (progress >= LAUNCH) {
            float distance = scene.gui ? 3.5f : WORLD_FLIGHT_DISTANCE;
            // After launch the travel follows .3f + .7f², continuing from -1.2 and reaching the
            // full distance at f = 1; in the world at f = .5 it is -1.2 + 97.2 * .325 ≈ 30.4.
            along = -1.2f + (distance + 1.2f) * (.3f * flight + .7f * flight * flight);
        }
        float groundPenetration = scene.gui ? 0f : (float)(scene.floorY - scene.y);
        // A small bob of amplitude .025 that fades out over progress .825–.84.
        float settledGlide = .025f * (float) Math.sin(scene.age * .12f)
                * (1f - AnimationTimeline.smooth(AnimationTimeline.phase(progress,.825f,.84f)));
        // By the end of flight the sheet shrinks to .55 in the world and .03 in the GUI.
        float scale = 1f - (scene.gui ? .97f : .45f) * AnimationTimeline.smooth(flight);
        // Keeps the sheet's centre at the same height while it shrinks.
        float y = groundPenetration + .25f + settledGlide + (1f - scale) * .95f;
        // forward is rotated by sceneFacing, so along moves the sheet along the facing direction,
        // and negative values move it backwards.
        Vector3f offset = forward(scene).mul(along);
        return new DeathScene.Root(offset.x, y, offset.z, 0, scene.sceneFacing, 0, scale, scale, scale);
    }
    /**
     * Fades the sheet in over .055–.13 and out over .94–1.
     */
    static float paperAlpha(float progress) {
        return AnimationTimeline.smooth(AnimationTimeline.phase(progress, .055f, .13f)) *
                (1f - AnimationTimeline.smooth(AnimationTimeline.phase(progress, .94f, 1f)));
    }
    /**
     * Returns the same motion for every part, ignoring both arguments.
     */
    public static DeathBodyRig.Motion pose(DeathScene scene, int part) { return new DeathBodyRig.Motion(false,0,0,0,0,0,0); }
    /**
     * Creates the state once; repeated calls keep the existing one, and add is not used.
     */
    public static void spawn(DeathScene s, Consumer<class_1297> add) { if (s.paperAirplane == null) s.paperAirplane = new State(s); }
    public static void animate(DeathScene scene) {
        State state = scene.paperAirplane;
        if (state == null || scene.gui || !DeathAnimationConfig.INSTANCE.visualEffects) return;
        float progress = scene.progress();
        int frame = (int) scene.age;
        // Trail particles appear only from launch to .995, on every fourth whole tick, and at most
        // once per tick even if this runs several times within it.
        if (progress < LAUNCH || progress > .995f || frame == state.lastTrailTick || frame % 4 != 0) return;
        state.lastTrailTick = frame;
        DeathScene.Root root = sheetRoot(scene);
        // The particle starts .70 behind the sheet at centre height .95 and drifts backward at .16
        // with a slight upward speed.
        Vector3f trailing = forward(scene).mul(-0.70f); Vector3f drift = forward(scene).mul(-.16f);
        EffectParticles.add(scene, class_2398.field_11204, scene.x+root.x()+trailing.x, scene.y+root.y()+.95f, scene.z+root.z()+trailing.z,
                drift.x, .006D, drift.z);
    }
    public static void effects(DeathScene scene) {
        State s = scene.paperAirplane; if (s == null) return;
        // Looks up the page-turn sound by id and falls back to a built-in event if the registry
        // returns null.
        class_3414 fold = class_7923.field_41172.method_63535(class_2960.method_60656("item.book.page_turn"));
        if (fold == null) fold = class_3417.field_15226;
        // Each cue is checked on every call but plays only once, the first time progress passes
        // its threshold.
        for (int i = 0; i < FOLD_SOUNDS.length; i++) sound(scene,s,1<<i,FOLD_SOUNDS[i],fold,.28f,.85f+i*.045f);
        sound(scene,s,1<<9,.875f,class_3417.field_14706,.30f,.70f);
        sound(scene,s,1<<10,LAUNCH,class_3417.field_14572,.48f,1.15f);
    }
    private static void sound(DeathScene scene,State s,int bit,float at,class_3414 event,float volume,float pitch) {
        if (scene.progress()<at || (s.soundMask & bit)!=0) return;
        // The bit is set before the sounds setting is checked, so a cue skipped while sounds are
        // off is not replayed later.
        s.soundMask |= bit;
        // GUI previews play at 22% volume.
        if (DeathAnimationConfig.INSTANCE.sounds) scene.level.method_8486(scene.x, scene.floorY + 1.35D,
                scene.z, event, class_3419.field_15248, volume * (scene.gui ? .22f : 1f), pitch, false);
    }
    /**
     * Rotates (x, 0, z) about the vertical axis by sceneFacing degrees; forward uses local (0, 0,
     * -1).
     */
    private static Vector3f world(DeathScene scene, float x, float z) {
        return new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(new Vector3f(x,0,z)); }
    static Vector3f forward(DeathScene scene) { return world(scene,0,-1); }
    /**
     * Dropping the state also drops its mesh cache and fired cues, so a later spawn starts over.
     */
    public static void discard(DeathScene scene) { scene.paperAirplane = null; }
}
