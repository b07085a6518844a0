/*
 * Builds and drives a client-side washing-machine death scene: spawn creates three model parts
 * (cabinet, drum, door) once per scene and keeps them in a State stored on scene.washer, and
 * animate re-poses them from scene progress. Progress windows set the timing: the body is pulled
 * in over 0.16–0.39, the door shuts, the drum spins over 0.46–0.80, the door reopens by 0.86 and
 * pieces are ejected from 0.87. During physics, applyDrumMotion steers ragdoll piece velocities,
 * contain clamps pieces inside the drum, and colliders returns boxes for the floor, the cabinet
 * walls around a round drum hole, and the door. All placement goes through world and local, which
 * rotate about Y by sceneFacing around the scene origin and the cached ground height.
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
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class WashingMachineCycle {
    // Drum geometry in the scene's local frame (center height and depth, front
    // and back planes, radius) and the progress points of capture and ejection.
    static final float CENTER_Y = 1.35F;
    static final float CENTER_Z = 0.65F;
    static final float FRONT = -0.48F;
    static final float BACK = 1.62F;
    static final float RADIUS = 1.025F;
    static final float CAPTURE = 0.43F;
    static final float EJECT = 0.87F;
    /**
     * Subtracted from the sampled ground both in spawn and in the groundY fallback, so both paths
     * give the same height.
     */
    private static final float CABINET_BOTTOM_OFFSET = 0.0F;

    private WashingMachineCycle() {}

    @Environment(EnvType.CLIENT)
    static final class State {
        /**
         * Filled in the order cabinet, drum, door; animate reads them by index 0, 1, 2 and does
         * nothing unless all three exist.
         */
        final List<class_8113.class_8122> parts = new ArrayList<>();
        /**
         * Stays NaN until spawn samples it; while NaN, groundY resamples the terrain on every
         * call.
         */
        double groundY = Double.NaN;
        /**
         * One bit per one-shot sound cue, so each cue plays at most once per scene.
         */
        int soundMask;
        /**
         * Index of the last 12-tick batch that played the slosh sound; it starts at 0, so batch 0
         * never plays.
         */
        int lastWashSound;
        /**
         * ejected is latched once progress reaches EJECT, and boosted once the launch velocity has
         * been applied with every piece clear of the door; animate resets both while progress is
         * below CAPTURE.
         */
        boolean ejected;
        boolean boosted;
        /**
         * Negative means the body has not landed; contain sets it to the scene age at landing,
         * which starts a 40-tick particle window.
         */
        float landedAge = -1.0F;
        /**
         * Blocks a second particle burst within the same tick.
         */
        int particleTick = -1;
    }

    public static void spawn(DeathScene scene, Consumer<class_1297> add) {
        // Only one washer per scene; later calls return without touching the existing parts.
        if (scene.washer != null) return;
        State state = new State();
        // The state is attached before the parts are placed, so transform's groundY calls read the
        // cached ground height.
        scene.washer = state;
        state.groundY = sampleGround(scene) - CABINET_BOTTOM_OFFSET;
        part(scene, state, add, "washer_cabinet", 0, 0, 0, 2, 2, 2);
        part(scene, state, add, "washer_drum", 0, CENTER_Y, -0.38F, 2, 2, 2);
        part(scene, state, add, "washer_door", -1.15F, CENTER_Y, -0.62F, 2, 2, 2);
        // Moves the new parts straight to the pose for the current progress.
        animate(scene);
    }

    private static void part(DeathScene scene, State state, Consumer<class_1297> add, String model,
                             float x, float y, float z, float sx, float sy, float sz) {
        // If creation returns null the part is skipped; animate then stays inactive because fewer
        // than three parts exist.
        class_8113.class_8122 display = class_1299.field_42456.method_5883(scene.level, class_3730.field_16462);
        if (display == null) return;
        display.method_48896(class_811.field_4319);
        class_1799 stack = new class_1799(class_1802.field_8620);
        // The model id becomes "deathanimation:mass/" plus the part name.
        stack.method_57379(class_9334.field_54199,
                class_2960.method_60655("deathanimation", "mass/" + model));
        display.method_48897(stack);
        display.method_48846(new class_8104(15, 15));
        add.accept(display);
        // The order of these adds sets the index animate uses for each part.
        state.parts.add(display);
        transform(scene, display, x, y, z, sx, sy, sz, new Quaternionf());
    }

    public static DeathScene.Root root(DeathScene scene) {
        // entry eases from 0 to 1 over progress 0.16–0.39 and slides the root along local z from
        // -1.85 to CENTER_Z. At p = 0.275 the phase is 0.5, so z = -0.6 and the bend reaches its
        // peak of -14.
        float p = scene.progress();
        float entry = smooth(phase(p, 0.16F, 0.39F));
        Vector3f position = world(scene, 0.0F, class_3532.method_16439(entry, -1.85F, CENTER_Z));
        float bend = -14.0F * (float) Math.sin(Math.PI * entry);
        // The 0.45 lift finishes by 0.25, ahead of the slide.
        float lift = 0.45F * smooth(phase(p, 0.16F, 0.25F));
        // Outside the GUI the height is the floor relative to the scene y; the yaw faces the body
        // opposite to sceneFacing.
        return new DeathScene.Root(position.x, (scene.gui ? 0.0F : (float) (scene.floorY - scene.y)) + lift, position.z,
                bend, scene.sceneFacing + 180.0F, 0.0F, 1, 1, 1, 0.9F);
    }

    public static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        // pull rises and falls as a sine over the pull-in window. lag adds a wobble that is driven
        // by age and shifted per part index, so parts do not move in step.
        float entry = phase(scene.progress(), 0.16F, 0.39F);
        float pull = (float) Math.sin(Math.PI * entry);
        float lag = (float) Math.sin(scene.age * 0.6F + part) * pull;
        // Part 0 tilts slightly, parts 2 and 3 tilt strongly with a little wobble, parts 4 and
        // above get only the wobble, and part 1 stays still.
        float pitch = part == 0 ? -0.15F * pull : part == 2 || part == 3 ? -0.85F * pull + lag * 0.12F
                : (part >= 4 ? lag * 0.15F : 0.0F);
        // Parts 2 and 3 roll in opposite directions.
        float roll = part == 2 ? -0.12F * pull : part == 3 ? 0.12F * pull : 0.0F;
        return new DeathBodyRig.Motion(false, 0, 0, 0, pitch, 0, roll);
    }

    public static void animate(DeathScene scene) {
        State state = scene.washer;
        if (state == null || state.parts.size() < 3) return;
        float p = scene.progress();
        // Rewinding below the capture point clears the ejection and landing state, so the sequence
        // can run again.
        if (p < CAPTURE) {
            state.ejected = false;
            state.boosted = false;
            state.landedAge = -1.0F;
        }
        transform(scene, state.parts.get(0), 0, 0, 0, 2, 2, 2, new Quaternionf());
        // The drum rotates about the local Z axis by the eased spin angle.
        transform(scene, state.parts.get(1), 0, CENTER_Y, -0.38F, 2, 2, 2,
                new Quaternionf().rotationZ((float) Math.toRadians(spinDegrees(p))));
        // The door opens for loading, closes for the wash and reopens before
        // the ejection.
        float open = smooth(phase(p, 0.04F, 0.14F)) * (1.0F - smooth(phase(p, 0.39F, 0.45F)))
                + smooth(phase(p, 0.81F, 0.86F));
        // The clamp keeps the door swing between 0 and 108 degrees about Y.
        transform(scene, state.parts.get(2), -1.15F, CENTER_Y, -0.62F, 2, 2, 2,
                new Quaternionf().rotationY((float) Math.toRadians(108.0F * class_3532.method_15363(open, 0, 1))));
    }

    public static void effects(DeathScene scene) {
        State state = scene.washer;
        if (state == null) return;
        float p = scene.progress();
        // Each cue has its own bit (1 to 32) and fires once when progress first passes its
        // threshold.
        sound(scene, state, 1, 0.04F, class_3417.field_15082, 0.5F, 0.92F);
        sound(scene, state, 2, 0.39F, class_3417.field_15131, 0.54F, 1.12F);
        sound(scene, state, 4, 0.46F, class_3417.field_15134, 0.32F, 0.72F);
        sound(scene, state, 8, 0.80F, class_3417.field_14622.comp_349(), 0.44F, 1.6F);
        sound(scene, state, 16, 0.81F, class_3417.field_15082, 0.56F, 0.85F);
        sound(scene, state, 32, 0.87F, class_3417.field_15228, 0.42F, 0.85F);
        // age / 12 gives at most one slosh per 12 ticks of age; for example, age 25 is batch 2.
        int batch = (int) (scene.age / 12.0F);
        if (p > 0.46F && p < 0.80F && batch > state.lastWashSound) {
            state.lastWashSound = batch;
            // Periodic sloshing sound while the drum spins.
            if (DeathAnimationConfig.INSTANCE.sounds) {
                Vector3f center = world(scene, 0.0F, CENTER_Z);
                // The slosh is played at the drum centre, more quietly in the GUI.
                scene.level.method_8486(scene.x + center.x,
                        groundY(scene) + CENTER_Y, scene.z + center.z,
                        class_3417.field_14737, class_3419.field_15248,
                        scene.gui ? 0.06F : 0.17F, 0.85F, false);
            }
        }
        int tick = (int) scene.age;
        // Particles are skipped in the GUI, when effects are disabled, when this tick has already
        // emitted, and on ticks that are not multiples of 3.
        if (scene.gui || !DeathAnimationConfig.INSTANCE.visualEffects
                || state.particleTick == tick || tick % 3 != 0) return;
        state.particleTick = tick;
        if (p >= 0.16F && p < 0.39F) {
            // During pull-in, one particle per emitting tick appears at local depth -1.4, wobbling
            // ±0.25 sideways and drifting toward the drum.
            Vector3f point = world(scene, (float) Math.sin(tick) * 0.25F, -1.4F);
            Vector3f velocity = world(scene, 0.0F, 0.15F);
            EffectParticles.add(scene, class_2398.field_11204, scene.x + point.x,
                    groundY(scene) + 1.2, scene.z + point.z,
                    velocity.x, 0.005, velocity.z);
        }
        if (p >= 0.46F && p < 0.80F) {
            // Four particles, a quarter turn apart on a 0.66 circle around the drum axis at depth
            // -0.39, advance 0.45 rad per tick; the first one also emits a second kind of
            // particle.
            for (int i = 0; i < 4; i++) {
                double angle = tick * 0.45 + i * Math.PI / 2.0;
                Vector3f point = world(scene, (float) Math.cos(angle) * 0.66F, -0.39F);
                double y = groundY(scene) + CENTER_Y + Math.sin(angle) * 0.66;
                EffectParticles.add(scene, class_2398.field_11241, scene.x + point.x, y, scene.z + point.z,
                        0, 0.012, 0);
                if (i == 0) {
                    EffectParticles.add(scene, class_2398.field_11202, scene.x + point.x, y, scene.z + point.z,
                            0, 0.04, 0);
                }
            }
        }
        // For 40 ticks after landing, particles circle piece 1 (or piece 0 if it is the only one)
        // at radius 0.45.
        if (state.landedAge >= 0.0F && scene.age - state.landedAge < 40.0F) {
            List<BodyFragment> pieces = scene.pieces();
            // An empty piece list ends the method here.
            if (pieces.isEmpty()) return;
            class_243 center = pieces.get(Math.min(1, pieces.size() - 1)).position;
            double angle = tick * 0.8;
            EffectParticles.add(scene, class_2398.field_11207, center.field_1352 + Math.cos(angle) * 0.45,
                    center.field_1351 + 0.25, center.field_1350 + Math.sin(angle) * 0.45, 0, 0.025, 0);
            if (tick % 6 == 0) {
                EffectParticles.add(scene, class_2398.field_11211, center.field_1352,
                        center.field_1351 + 0.35, center.field_1350, 0, 0.02, 0);
            }
        }
    }

    static class_243 initialImpulse(DeathScene scene) {
        // Returns the same constant vector whatever the scene.
        return class_243.field_1353;
    }

    static void applyDrumMotion(DeathScene scene, JointedRagdoll ragdoll, BodyFragment[] pieces) {
        State state = scene.washer;
        if (state == null) return;
        float p = scene.progress();
        // Ejection latches: once set, it stays set until animate resets it below CAPTURE.
        if (p >= EJECT && !state.ejected) state.ejected = true;
        if (state.ejected) {
            // After the boost, pieces are no longer steered, so they fly freely.
            if (state.boosted) return;
            boolean clear = true;
            // Every piece's forward extent must be past the door before the
            // launch boost is applied.
            for (BodyFragment piece : pieces) {
                Vector3f local = local(scene, piece.position);
                class_238 box = piece.bounds();
                float yaw = (float) Math.toRadians(scene.sceneFacing);
                // Half of the box's horizontal size projected onto the scene's depth axis, so the
                // piece's back edge is tested rather than its centre.
                double extent = Math.abs(Math.sin(yaw)) * box.method_17939() * 0.5
                        + Math.abs(Math.cos(yaw)) * box.method_17941() * 0.5;
                // -0.63 lies just in front of the door plane at -0.62, and any piece whose back
                // edge is still behind it blocks the boost.
                if (local.z + extent >= -0.63F) clear = false;
            }
            Vector3f velocity = world(scene, 0.0F, -0.45F);
            // Until every piece is clear, a gentle forward drag at weight 0.75 pulls them out.
            // Once all are clear, a stronger upward push at full weight launches them, and it is
            // applied only once.
            velocity.y = clear ? 0.30F : 0.065F;
            for (int i = 0; i < pieces.length; i++) {
                ragdoll.guideVelocity(i, new class_243(velocity.x, velocity.y, velocity.z), clear ? 1.0F : 0.75F);
            }
            if (clear) state.boosted = true;
            return;
        }
        float speed = spinSpeed(p);
        // spinSpeed is zero outside 0.46–0.80, so no drum force is applied then.
        if (speed <= 0.001F) return;
        for (int i = 0; i < pieces.length; i++) {
            Vector3f local = local(scene, pieces[i].position);
            float dx = local.x;
            float dy = local.y - CENTER_Y;
            // Tangential velocity around the drum axis, plus a slight lift.
            Vector3f velocity = world(scene, -dy * 0.55F * speed, 0.0F);
            velocity.y = dx * 0.55F * speed + 0.055F;
            // Pull pieces toward the drum's depth center.
            Vector3f axial = world(scene, 0.0F, (CENTER_Z - local.z) * 0.12F);
            velocity.add(axial);
            // Weight 0.28 blends this velocity in rather than replacing the piece's motion.
            ragdoll.guideVelocity(i, new class_243(velocity.x, velocity.y, velocity.z), 0.28F);
        }
    }

    static void contain(DeathScene scene, JointedRagdoll ragdoll, BodyFragment[] pieces) {
        State state = scene.washer;
        if (state == null) return;
        float yaw = (float) Math.toRadians(scene.sceneFacing);
        float c = Math.abs((float) Math.cos(yaw));
        float s = Math.abs((float) Math.sin(yaw));
        for (BodyFragment piece : pieces) {
            Vector3f local = local(scene, piece.position);
            class_238 bounds = piece.bounds();
            // hx and hz are the piece box's half-sizes along the local axes after the scene yaw;
            // hy is half its height.
            float hx = (float) (c * bounds.method_17939() + s * bounds.method_17941()) * 0.5F;
            float hz = (float) (s * bounds.method_17939() + c * bounds.method_17941()) * 0.5F;
            float hy = (float) bounds.method_17940() * 0.5F;
            Vector3f corrected = new Vector3f(local);
            // The back wall always holds; the front plane holds only until ejection, so pieces can
            // leave through the door.
            corrected.z = Math.min(corrected.z, BACK - hz - 0.015F);
            if (!state.ejected) corrected.z = Math.max(corrected.z, FRONT + hz + 0.015F);
            // Once ejected, only pieces still behind the front plane are held
            // inside the drum radius.
            if (!state.ejected || local.z - hz > FRONT) {
                // Using the half-diagonal in the x-y plane keeps the box corners, not just its
                // centre, inside the drum. For hx 0.2 and hy 0.15 the margin is 0.25, so allowed
                // is 0.763, and a piece at radius 1.0 is scaled back to 0.763.
                float margin = (float) Math.sqrt(hx * hx + hy * hy);
                // The 0.12 floor keeps a small usable radius even for a piece wider than the drum.
                float allowed = Math.max(0.12F, RADIUS - margin - 0.012F);
                float dx = corrected.x;
                float dy = corrected.y - CENTER_Y;
                float radius = (float) Math.sqrt(dx * dx + dy * dy);
                if (radius > allowed) {
                    corrected.x = dx * allowed / radius;
                    corrected.y = CENTER_Y + dy * allowed / radius;
                }
            }
            Vector3f delta = new Vector3f(corrected).sub(local);
            if (delta.lengthSquared() > 1.0E-10F) {
                // The correction is in the local frame, so it is rotated back by yaw before being
                // applied in world space.
                delta = new Quaternionf().rotationY(yaw).transform(delta);
                class_243 shift = new class_243(delta.x, delta.y, delta.z);
                piece.position = piece.position.method_1019(shift);
                // Shifting position and previous by the same amount keeps their difference
                // unchanged.
                piece.previous = piece.previous.method_1019(shift);
            }
        }
        // Landing is recorded once, after the boost, when the ragdoll reports ground contact and
        // piece 1 is more than 0.88 in front of the scene origin; this reads pieces[1], so at
        // least two pieces are needed.
        if (state.boosted && state.landedAge < 0.0F && ragdoll.upperGroundContact() >= 0
                && local(scene, pieces[1].position).z < -0.88F) {
            state.landedAge = scene.age;
        }
    }

    static List<class_238> colliders(DeathScene scene) {
        List<class_238> boxes = new ArrayList<>();
        // A 16 by 16 slab, one block deep, directly under the floor.
        boxes.add(new class_238(scene.x - 8.0, scene.floorY - 1.0, scene.z - 8.0,
                scene.x + 8.0, scene.floorY, scene.z + 8.0));
        if (!scene.gui) {
            // Outside the GUI, the level's collision shapes within a 14-wide box around the scene
            // are added too.
            for (class_265 shape : scene.level.method_20812(null, new class_238(scene.x - 7.0,
                    scene.floorY - 0.5, scene.z - 7.0, scene.x + 7.0, scene.floorY + 4.0, scene.z + 7.0))) {
                boxes.addAll(shape.method_1090());
            }
        }
        // The drum is a circular hole through the cabinet; each slice along X
        // gets a wall below and above the circle.
        int count = 18;
        for (int i = 0; i < count; i++) {
            float x0 = -1.18F + 2.36F * i / count;
            float x1 = -1.18F + 2.36F * (i + 1) / count;
            // Each slice uses its x closest to the axis, so the hole is cut at its widest. For
            // slice 8 (x -0.131 to 0) nearest is 0, half is 1.025, and the walls end at 0.325 and
            // start at 2.375. Slice 0 lies past the radius, so half is 0 and it becomes one full
            // wall.
            float nearest = x0 <= 0 && x1 >= 0 ? 0 : Math.min(Math.abs(x0), Math.abs(x1));
            float half = (float) Math.sqrt(Math.max(0, RADIUS * RADIUS - nearest * nearest));
            addPanel(boxes, scene, x0, x1, 0.18F, CENTER_Y - half, FRONT, BACK, false);
            addPanel(boxes, scene, x0, x1, CENTER_Y + half, 2.65F, FRONT, BACK, false);
        }
        // Back wall, from the drum's back plane to 1.78.
        addPanel(boxes, scene, -1.18F, 1.18F, 0.18F, 2.65F,
                BACK, 1.78F, true);
        if (scene.progress() < 0.86F) {
            // The door stays solid until it has reopened.
            addPanel(boxes, scene, -1.18F, 1.18F, 0.18F, 2.65F, -0.62F,
                    FRONT, true);
        }
        return boxes;
    }

    private static Vector3f world(DeathScene scene, float x, float z) {
        // Rotates a local horizontal offset by sceneFacing; y is always 0.
        return new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing))
                .transform(new Vector3f(x, 0, z));
    }

    private static Vector3f local(DeathScene scene, class_243 point) {
        // Inverse of world, measured from the scene x and z and from the ground height.
        return new Quaternionf().rotationY((float) Math.toRadians(-scene.sceneFacing)).transform(new Vector3f(
                (float) (point.field_1352 - scene.x),
                (float) (point.field_1351 - groundY(scene)),
                (float) (point.field_1350 - scene.z)));
    }

    private static void addPanel(List<class_238> output, DeathScene scene, float x0, float x1,
                                 float y0, float y1, float z0, float z1, boolean splitX) {
        float length = splitX ? x1 - x0 : z1 - z0;
        // The panel is split along x or z into segments of at most 0.18. For example, 2.36 along x
        // gives 14 segments of about 0.169 each.
        int count = Math.max(1, (int) Math.ceil(length / 0.18F));
        float seg = length / count;
        float halfX = splitX ? seg * 0.5F : (x1 - x0) * 0.5F;
        float halfZ = splitX ? (z1 - z0) * 0.5F : seg * 0.5F;
        float facing = (float) Math.toRadians(scene.sceneFacing);
        float cos = Math.abs((float) Math.cos(facing));
        float sin = Math.abs((float) Math.sin(facing));
        for (int i = 0; i < count; i++) {
            float x = splitX ? x0 + seg * (i + 0.5F) : (x0 + x1) * 0.5F;
            float z = splitX ? (z0 + z1) * 0.5F : z0 + seg * (i + 0.5F);
            Vector3f center = new Quaternionf().rotationY(facing).transform(new Vector3f(x, 0, z));
            // Each segment's box covers its rectangle after rotation by the facing, so at diagonal
            // facings the box is larger than the segment.
            float extentX = cos * halfX + sin * halfZ;
            float extentZ = sin * halfX + cos * halfZ;
            output.add(new class_238(scene.x + center.x - extentX, groundY(scene) + y0, scene.z + center.z - extentZ,
                    scene.x + center.x + extentX, groundY(scene) + y1, scene.z + center.z + extentZ));
        }
    }

    private static void sound(DeathScene scene, State state, int bit, float phase,
                              class_3414 event, float volume, float pitch) {
        // The bit is set even when sounds are disabled, so a cue is never replayed later.
        if (scene.progress() < phase || (state.soundMask & bit) != 0) return;
        state.soundMask |= bit;
        if (DeathAnimationConfig.INSTANCE.sounds) {
            // Sounds come from a point at local depth 0.62, 0.9 above the ground, and at a quarter
            // of the volume in the GUI.
            Vector3f drum = world(scene, 0.0F, 0.62F);
            scene.level.method_8486(scene.x + drum.x, groundY(scene) + 0.9, scene.z + drum.z,
                    event, class_3419.field_15248, volume * (scene.gui ? 0.25F : 1.0F), pitch, false);
        }
    }

    // Total drum rotation over the wash, eased in and out.
    private static float spinDegrees(float p) {
        // 1800 degrees is five turns. At p = 0.63, t is 0.5 and the angle is 900.
        float t = phase(p, 0.46F, 0.80F);
        return 1800.0F * (t * t * (3.0F - 2.0F * t));
    }

    private static float spinSpeed(float p) {
        // Ramps up over 0.46–0.55, stays at 1, then ramps down over 0.75–0.80.
        return smooth(phase(p, 0.46F, 0.55F)) * (1.0F - smooth(phase(p, 0.75F, 0.80F)));
    }

    private static void transform(DeathScene scene, class_8113.class_8122 display,
                                  float x, float y, float z, float sx, float sy, float sz,
                                  Quaternionf rotation) {
        Vector3f pos = new Vector3f(x, y, z);
        // The offset and the part's own rotation are both turned by the scene yaw, and the yaw is
        // premultiplied so that it applies after the part's own rotation.
        new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(pos);
        rotation.premul(new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)));
        display.method_48849(new class_4590(new Vector3f(), rotation, new Vector3f(sx, sy, sz), new Quaternionf()));
        display.method_5814(scene.x + pos.x,
                (scene.gui ? scene.y : groundY(scene)) + pos.y, scene.z + pos.z);
        // Copies the new coordinates into the entity's other position fields, so they all hold the
        // same value.
        display.field_6014 = display.field_6038 = display.method_23317();
        display.field_6036 = display.field_5971 = display.method_23318();
        display.field_5969 = display.field_5989 = display.method_23321();
        DisplayStateAccess access = (DisplayStateAccess) display;
        // Through the mixin accessor, the render state is replaced with a fresh one and refreshed,
        // and the dirty flag is then cleared.
        access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
        access.deathanimations$refreshSubState(false, 1.0F);
        access.deathanimations$setDirty(false);
    }

    private static float smooth(float v) {
        // Clamps and then applies smoothstep 3v² − 2v³; for example, 0.25 maps to 0.15625.
        v = class_3532.method_15363(v, 0, 1);
        return v * v * (3.0F - 2.0F * v);
    }

    private static float phase(float p, float a, float b) {
        // Maps p linearly from [a, b] onto [0, 1] with clamping; for example, phase(0.2, 0.16,
        // 0.39) is about 0.174.
        return class_3532.method_15363((p - a) / (b - a), 0, 1);
    }

    private static double sampleGround(DeathScene scene) {
        if (scene.gui) return scene.y;
        // The result is never below floorY.
        double highest = scene.floorY;
        // Take the highest support under the cabinet's footprint.
        for (float dx : new float[]{-1.34F, 0.0F, 1.34F}) {
            for (float dz : new float[]{-1.22F, 0.0F, 1.22F}) {
                Vector3f offset = world(scene, dx, CENTER_Z + dz);
                class_243 sample = new class_243(scene.x + offset.x, scene.floorY, scene.z + offset.z);
                highest = Math.max(highest, BodyFragment.support(scene.level, sample, 4.0, scene.floorY));
            }
        }
        return highest;
    }

    private static double groundY(DeathScene scene) {
        if (scene.gui) return scene.y;
        State state = scene.washer;
        // Uses the cached height once spawn has stored it; otherwise it resamples, for example
        // after discard.
        return state != null && !Double.isNaN(state.groundY)
                ? state.groundY : sampleGround(scene) - CABINET_BOTTOM_OFFSET;
    }

    public static void discard(DeathScene scene) {
        // Only the state is dropped; a later spawn builds new parts and plays every sound cue
        // again.
        scene.washer = null;
    }
}
