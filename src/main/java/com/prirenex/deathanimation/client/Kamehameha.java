/*
 * Draws a charge-and-beam death animation for one animation type: the attacking actor's limbs are
 * posed procedurally, a sphere grows between its hands, a beam is fired toward the scene point,
 * and the victim's body breaks into drifting tiles. Rendering goes through a thread-local slot.
 * prepare records which model, scene and optional actor binding is about to draw, replaces tells
 * the caller whether to hand that draw to render, and clear drops it. Limb meshes are captured
 * once per model part and visibility key in a weakly keyed cache, then clipped into two segments
 * that are stretched between the solved joint points. Every motion is driven by the scene's
 * progress, measured against the shared phase constants.
 */
package com.prirenex.deathanimation.client;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_822;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class Kamehameha {

    /**
     * Phase boundaries as fractions of scene progress, in ascending order; the blend and phase
     * calls below use pairs of them as windows, so moving one shifts the timing of the pose, beam
     * or dissolve steps that use it.
     */
    public static final float READY = .16f;
    public static final float CHARGE = .20f;
    public static final float CHARGED = .49f;
    public static final float THRUST = .53f;
    public static final float RELEASE = .61f;
    public static final float HIT = .657f;
    public static final float DISSOLVE = .68f;
    public static final float GONE = .83f;
    public static final float FADE = .90f;
    public static final float END = .95f;

    public static final float APPROACH_START_DISTANCE = 12;
    public static final float APPROACH_DISTANCE = 1.5f;
    /**
     * Derived as start distance minus stopping distance: 12 - 1.5 = 10.5.
     */
    public static final float APPROACH_BLOCKS = APPROACH_START_DISTANCE - APPROACH_DISTANCE;
    /**
     * Extra length, in world units, that the beam gains past the impact distance during the HIT to
     * .70 window in beam.
     */
    public static final float BEYOND = 9;
    /**
     * 15 / 16 = .9375, applied to every model-space point in actorWorld before the root cue's own
     * scale.
     */
    public static final float PLAYER_SCALE = 15 / 16f;

    private Kamehameha() {
    }

    /**
     * A pending draw. A non-null actor selects the procedural actor path in render; a null actor
     * selects the tile-dissolve path.
     */
    @Environment(EnvType.CLIENT)
    private record Draw(Object model, DeathScene scene, PlayerActors.Binding actor) {
    }
    /**
     * prepare and clear bracket one model draw on the current thread. A value left set would let
     * replaces and render act on a later draw of the same model object.
     */
    private static final ThreadLocal<Draw> DRAW = new ThreadLocal<>();
    /**
     * Keyed by part, then by the PlayerSkinLayers visibility key, so each combination of visible
     * layers gets its own captured face list. The weak outer map does not keep parts alive.
     */
    private static final java.util.Map<class_630, java.util.Map<Long, java.util.List<Face>>> FACES = new java.util.WeakHashMap<>();

    @Environment(EnvType.CLIENT)
    private record V(Vector3f p, float u, float v) {
    }
    @Environment(EnvType.CLIENT)
    private record Face(V[] vertices, Vector3f normal) {
    }

    @Environment(EnvType.CLIENT)
    public record Limb(Vector3f start, Vector3f joint, Vector3f end) {
    }
    @Environment(EnvType.CLIENT)
    public record ActorPose(Vector3f hip, Quaternionf torso, Quaternionf head, Limb leftArm, Limb rightArm,
                            Limb leftLeg, Limb rightLeg) {
    }
    @Environment(EnvType.CLIENT)
    public record Beam(class_243 origin, class_243 direction, float length, float strength) {
        public class_243 end() {
            return this.origin.method_1019(this.direction.method_1021(this.length));
        }
    }

    public static boolean supports(DeathScene scene) {
        return scene.animation == DeathAnimationConfig.Animation.BATCH01_KI_RECOIL;
    }

    /**
     * An unsupported scene leaves the slot untouched, so only the caller's clear stops an earlier
     * draw from carrying over.
     */
    public static void prepare(Object model, DeathScene scene, PlayerActors.Binding actor) {
        if (supports(scene)) {
            DRAW.set(new Draw(model, scene, actor));
        }
    }

    public static void clear() {
        DRAW.remove();
    }

    /**
     * Compares the model by identity. The actor's model is taken over for the whole scene, but a
     * victim draw only once progress reaches HIT, so before the beam lands the victim draws
     * normally.
     */
    public static boolean replaces(Object model) {
        var draw = DRAW.get();
        return draw != null && draw.model == model && (draw.actor != null || draw.scene.progress() >= HIT);
    }

    /**
     * Eases progress through the window from start to end, using AnimationTimeline's phase
     * followed by its smooth.
     */
    private static float blend(float progress, float start, float end) {
        return AnimationTimeline.smooth(AnimationTimeline.phase(progress, start, end));
    }

    private static Vector3f mix(Vector3f from, Vector3f to, float t) {
        return new Vector3f(from).lerp(to, t);
    }

    private static Vector3f point(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    // Two-bone solver: reaches toward the wanted point and bends the joint along the hint.
    private static Limb solve(Vector3f start, Vector3f wanted, float half, Vector3f hint) {
        // Both bones are half long, so the joint sits at the midpoint of start and target, pushed
        // sideways by sqrt(half² - (length/2)²). For example, half .40 and reach .48 give sqrt(.16
        // - .0576) = .32.
        Vector3f delta = new Vector3f(wanted).sub(start);
        // The 1e-4 floor avoids dividing by zero. When wanted equals start, the axis becomes the
        // zero vector and the bend fallback below takes over.
        float length = Math.max(1.0e-4f, delta.length());
        Vector3f axis = new Vector3f(delta).div(length);
        // Capping the reach at 1.995 × half keeps the square root below positive, so the joint
        // never fully straightens and the target lands short when the wanted point is out of
        // reach.
        length = Math.min(length, half * 1.995f);
        Vector3f target = new Vector3f(axis).mul(length).add(start);
        // Keeps only the part of the hint that is perpendicular to the axis. A hint parallel to
        // the axis leaves almost nothing, so +z is used instead.
        Vector3f bend = new Vector3f(hint).sub(new Vector3f(axis).mul(hint.dot(axis)));
        if (bend.lengthSquared() < 1.0e-5f) {
            bend.set(0, 0, 1);
        }
        bend.normalize().mul((float) Math.sqrt(Math.max(0, half * half - length * length * .25f)));
        return new Limb(new Vector3f(start), new Vector3f(start).add(target).mul(.5f).add(bend), target);
    }

    /**
     * ready rises over 0 to READY, hit over THRUST to .60, and rest over END to 1; run = 1 - ready
     * drives the approach gait. The cycle spans 6π across READY, which is three full strides
     * before the character plants.
     */
    public static ActorPose actorPose(float progress) {
        var ready = blend(progress, 0, READY);
        var hit = blend(progress, THRUST, .60f);
        var rest = blend(progress, END, 1);
        var run = 1 - ready;
        var cycle = progress / READY * (float) Math.PI * 6;
        var stride = (float) Math.sin(cycle);
        // Reaches .19 at full ready. It shrinks to .19 × .30 = .057 once rest completes.
        var crouch = .19f * ready * (1 - .70f * rest);
        // Subtracting in this y-down space lifts the hip by up to .035, twice per stride because
        // the cosine uses the doubled cycle.
        var hip = point(0, .75f + crouch - .035f * run * (.5f + .5f * (float) Math.cos(cycle * 2)), 0);

        // Turns up to -35° while readying and returns to 0 as hit or rest complete. Lean goes from
        // -10° (ready) to +9° (hit) and loses another 8° while running.
        var turn = -35 * ready * (1 - hit) * (1 - rest);
        var lean = (-10 * ready * (1 - hit) + 9 * hit) * (1 - rest) - 8 * run;
        var yaw = new Quaternionf().rotationY((float) Math.toRadians(turn)).rotateX((float) Math.toRadians(lean));
        // Shoulders sit ±.375 sideways and .72 above the hip, carried by the torso rotation.
        var leftShoulder = yaw.transform(point(.375f, -.72f, 0)).add(hip);
        var rightShoulder = yaw.transform(point(-.375f, -.72f, 0)).add(hip);

        var leftRest = point(.375f, .74f, 0);
        var rightRest = point(-.375f, .74f, 0);
        // Each hand target blends from rest, to a charging spot near the body, to a thrust spot
        // .78 forward, then back to rest. Crouch keeps the targets level with the lowered torso.
        var left = mix(mix(leftRest, point(-.14f, .51f + crouch, .32f), ready), point(.13f, .20f + crouch, -.78f), hit)
                .lerp(leftRest, rest);
        var right = mix(mix(rightRest, point(-.34f, .69f + crouch, .32f), ready), point(-.13f, .20f + crouch, -.78f), hit)
                .lerp(rightRest, rest);
        // The hands swing in opposite directions, scaled by run, so they settle when ready
        // completes.
        left.add(0, .08f * stride * run, .16f * stride * run);
        right.add(0, -.08f * stride * run, -.16f * stride * run);

        // Hints point outward on ±x, so each elbow bends away from the body.
        var leftArm = solve(leftShoulder, left, .40f, point(1, .1f, .4f));
        var rightArm = solve(rightShoulder, right, .40f, point(-1, .1f, .4f));

        // 1.501 is floor level in model space. Each foot lifts up to .12 on its own half of the
        // stride and spreads apart as ready rises.
        var leftFoot = point(.12f + .31f * ready, 1.501f - .12f * Math.max(0, stride) * run, -.22f * ready + .24f * stride * run);
        var rightFoot = point(-.12f - .28f * ready, 1.501f - .12f * Math.max(0, -stride) * run, .24f * ready - .24f * stride * run);
        // Hips sit ±.12 from centre with .375 bones. Hints toward -z decide which way the knees
        // bend.
        var leftLeg = solve(new Vector3f(hip).add(.12f, 0, 0), leftFoot, .375f, point(.20f, 0, -1));
        var rightLeg = solve(new Vector3f(hip).add(-.12f, 0, 0), rightFoot, .375f, point(-.20f, 0, -1));

        // Rotates by the opposite of turn, then tilts 8° until hit or rest take the tilt away.
        var head = new Quaternionf().rotationY((float) Math.toRadians(-turn)).rotateX((float) Math.toRadians(8 * (1 - hit) * (1 - rest)));
        return new ActorPose(hip, yaw, head, leftArm, rightArm, leftLeg, rightLeg);
    }

    /**
     * Maps both solved hand ends to world space, combines them into an origin, and aims from that
     * origin toward the scene point at floorY + 1.
     */
    public static PlayerActors.HandPose hands(PlayerActors.Binding binding) {
        var pose = actorPose(binding.scene().progress());
        class_243 left = actorWorld(binding, pose.leftArm.end);
        class_243 right = actorWorld(binding, pose.rightArm.end);
        var origin = left.method_1019(right).method_1021(.5);
        var aim = new class_243(binding.scene().x, binding.scene().floorY + 1, binding.scene().z)
                .method_1020(origin).method_1029();
        return new PlayerActors.HandPose(origin,
                new Vector3f((float) aim.field_1352, (float) aim.field_1351, (float) aim.field_1350));
    }

    /**
     * Mirrors x and flips y around 1.501 so that feet land at the avatar's base. It then scales by
     * PLAYER_SCALE and the sampled root scale, rotates by root yaw plus scene facing, then by
     * pitch and roll, and finally offsets by the avatar's coordinates. For example, hip y .75
     * becomes .751 × .9375 ≈ .704 before the root scale.
     */
    public static class_243 actorWorld(PlayerActors.Binding binding, Vector3f model) {
        var root = AnimationCatalog.sample(binding.cue().keys(), binding.scene().progress());
        var point = new Vector3f(-model.x, 1.501f - model.y, model.z)
                .mul(PLAYER_SCALE).mul(root.sx(), root.sy(), root.sz());
        var rotation = new Quaternionf()
                .rotationY((float) Math.toRadians(root.yaw() + binding.scene().sceneFacing))
                .rotateX((float) Math.toRadians(root.pitch()))
                .rotateZ((float) Math.toRadians(root.roll()));
        rotation.transform(point);
        return new class_243(binding.avatar().method_23317() + point.x,
                binding.avatar().method_23318() + point.y,
                binding.avatar().method_23321() + point.z);
    }


    /**
     * Strength eases in over RELEASE to .635 and out over FADE to END. Length grows to the impact
     * distance over RELEASE to HIT, then by BEYOND over HIT to .70. Once both length windows
     * finish, length is the impact distance plus 9.
     */
    public static Beam beam(DeathScene scene) {
        var pose = PlayerActors.handPose(scene);
        var origin = pose.midpoint();
        var target = new class_243(scene.x, scene.floorY + 1, scene.z);
        var delta = target.method_1020(origin);
        var impact = delta.method_1033();
        var axis = delta.method_1029();

        var progress = scene.progress();
        var strength = blend(progress, RELEASE, .635f) * (1 - blend(progress, FADE, END));
        var length = (float) (impact * blend(progress, RELEASE, HIT) + BEYOND * blend(progress, HIT, .70f));
        return new Beam(origin, axis, length, strength);
    }

    /**
     * Draws nothing outside CHARGE to END, when visual effects are off, or when the first prop has
     * no actor binding. The charge sphere starts at CHARGE; the beam waits for RELEASE.
     */
    public static void submitBeam(DeathScene scene, class_4587 matrices, class_11659 batches, class_243 camera) {
        if (!supports(scene) || !DeathAnimationConfig.INSTANCE.visualEffects
                || scene.progress() < CHARGE || scene.progress() >= END || scene.props.isEmpty()
                || PlayerActors.forEntity(scene.props.getFirst()) == null) {
            return;
        }
        submitCharge(scene, matrices, batches, camera);
        if (scene.progress() < RELEASE) {
            return;
        }
        var beam = beam(scene);
        // Skips the draw while the strength or length blends are still negligible at the window
        // edges.
        if (beam.strength < .001f || beam.length < .001f) {
            return;
        }
        // Moves to the beam origin relative to the camera, turns +y onto the beam direction,
        // stretches y by the length, then shifts by -.5 in x and z to centre the unit column on
        // the axis.
        matrices.method_22903();
        matrices.method_22904(beam.origin.field_1352 - camera.field_1352,
                beam.origin.field_1351 - camera.field_1351,
                beam.origin.field_1350 - camera.field_1350);
        matrices.method_22907(new Quaternionf().rotationTo(new Vector3f(0, 1, 0),
                new Vector3f((float) beam.direction.field_1352, (float) beam.direction.field_1351, (float) beam.direction.field_1350)));
        matrices.method_22905(1, beam.length, 1);
        matrices.method_22904(-.5, 0, -.5);
        // Gives a 1 ± .025 pulse from the scene age; both layers are scaled by this pulse and by
        // strength.
        var pulse = 1 + .025f * (float) Math.sin(scene.age * .75);
        class_822.method_3545(matrices, batches, class_822.field_4338, 1, scene.age, 0, 1, 0xFF45BFFF, .015f, 1.18f * beam.strength * pulse);
        class_822.method_3545(matrices, batches, class_822.field_4338, 1, scene.age, 0, 1, 0xFFE4FBFF, .70f * beam.strength, 1.02f * beam.strength * pulse);
        matrices.method_22909();
    }

    /**
     * Size comes from the sx of the second prop cue, sampled at the current progress. Below .002
     * nothing is drawn.
     */
    private static void submitCharge(DeathScene scene, class_4587 matrices, class_11659 batches, class_243 camera) {
        var cue = AnimationCatalog.recipe(scene.animation).props();
        var sample = AnimationCatalog.sample(cue.get(1).keys(), scene.progress());
        var size = sample.sx();
        if (size < .002f) {
            return;
        }
        var pose = PlayerActors.handPose(scene);
        var aura = pose.midpoint();
        matrices.method_22903();
        matrices.method_22904(aura.field_1352 - camera.field_1352,
                aura.field_1351 - camera.field_1351,
                aura.field_1350 - camera.field_1350);
        var texture = class_2960.method_60656("textures/block/white_concrete.png");
        // Two spheres share the centre between the hands: .86 and 1.16 times .43 × size. For
        // example, size 1 gives radii ≈ .37 and ≈ .50.
        var radius = size * .43f;
        batches.method_73483(matrices, class_12249.method_75988(texture, false),
                (pose2, vc) -> sphere(pose2, vc, radius * .86f, 0xFFE9FBFF));
        batches.method_73483(matrices, class_12249.method_75988(texture, true),
                (pose2, vc) -> sphere(pose2, vc, radius * 1.16f, 0x454ACBFF));
        matrices.method_22909();
    }

    /**
     * 16 rings × 24 segments make 384 quads with corners at (u0,v0), (u1,v0), (u1,v1), (u0,v1).
     * Theta runs from 0 to π from the top, and phi runs around the sphere. The unit-sphere point
     * doubles as the normal.
     */
    private static void sphere(class_4587.class_4665 pose, class_4588 buffer, float radius, int color) {
        final int rings = 16, segments = 24;
        for (int ring = 0; ring < rings; ring++) {
            for (int segment = 0; segment < segments; segment++) {
                for (int corner = 0; corner < 4; corner++) {
                    var u = (segment + (corner == 1 || corner == 2 ? 1 : 0)) / (float) segments;
                    var v = (ring + (corner >= 2 ? 1 : 0)) / (float) rings;
                    var theta = v * (float) Math.PI;
                    var phi = u * (float) Math.PI * 2;
                    var x = (float) (Math.sin(theta) * Math.cos(phi));
                    var y = (float) Math.cos(theta);
                    var z = (float) (Math.sin(theta) * Math.sin(phi));
                    buffer.method_56824(pose, x * radius, y * radius, z * radius).method_39415(color)
                            .method_22913(u, v).method_22922(class_4608.field_21444).method_60803(0xF000F0)
                            .method_60831(pose, x, y, z);
                }
            }
        }
    }

    /**
     * Does nothing unless prepare stored a draw on this thread, and picks the path by whether an
     * actor binding is present.
     */
    public static void render(class_572<?> model, DeathBodyRig.Pose pose, class_4587 matrices, class_4588 buffer,
                              int light, int overlay, int color) {
        var draw = DRAW.get();
        if (draw == null) {
            return;
        }
        if (draw.actor != null) {
            renderActor(model, pose, matrices, buffer, light, overlay, color, draw.scene.progress());
        } else {
            renderVictim(model, pose, matrices, buffer, overlay, color, draw.scene.progress());
        }
    }
    /**
     * Changes the shared part: it sets field_3665 and zeroes two of its triples before drawing, so
     * the caller's matrix stack alone places it.
     */
    private static void nativePart(class_630 part, class_4587 matrices, class_4588 buffer, int light, int overlay, int color) {
        part.field_3665 = true;
        part.method_2851(0, 0, 0);
        part.method_33425(0, 0, 0);
        part.method_22699(matrices, buffer, light, overlay, color);
    }

    /**
     * The torso is drawn at the hip with the torso rotation, shifted by .75. The head is pushed
     * inside that, so it inherits the torso rotation. Both are popped before the limbs, whose
     * points are already in model space.
     */
    private static void renderActor(class_572<?> model, DeathBodyRig.Pose original, class_4587 matrices,
                                    class_4588 buffer, int light, int overlay, int color, float progress) {
        var pose = actorPose(progress);
        matrices.method_22903();
        matrices.method_46416(pose.hip.x, pose.hip.y, pose.hip.z);
        matrices.method_22907(pose.torso);
        matrices.method_22904(0, -.75, 0);
        // Visibility follows the part's state in the original pose, so parts hidden there stay
        // hidden.
        if (original.original(DeathBodyRig.Part.TORSO).visible()) {
            nativePart(model.field_3391, matrices, buffer, light, overlay, color);
        }
        matrices.method_22903();
        matrices.method_22907(pose.head);
        if (original.original(DeathBodyRig.Part.HEAD).visible()) {
            nativePart(model.field_3398, matrices, buffer, light, overlay, color);
        }
        matrices.method_22909();
        matrices.method_22909();

        limb(model.field_27433, pose.leftArm, true, matrices, buffer, light, overlay, color);
        limb(model.field_3401, pose.rightArm, true, matrices, buffer, light, overlay, color);
        limb(model.field_3397, pose.leftLeg, false, matrices, buffer, light, overlay, color);
        limb(model.field_3392, pose.rightLeg, false, matrices, buffer, light, overlay, color);
    }

    /**
     * Arms are cut at -.125, .25 and .625, and legs at 0, .375 and .75, so each bone maps a .375
     * slice of the mesh.
     */
    private static void limb(class_630 part, Limb limb, boolean arm, class_4587 matrices,
                             class_4588 buffer, int light, int overlay, int color) {
        var mesh = faces(part);
        var oldY = arm ? -.125f : 0f;
        var midY = oldY + .375f;
        var end = midY + .375f;
        float shoulderX = 0, min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        for (var face : mesh) {
            for (var vx : face.vertices) {
                min = Math.min(min, vx.p.x);
                max = Math.max(max, vx.p.x);
            }
        }
        // shoulderX is the centre of the mesh's x extent; segment subtracts it to put the limb on
        // the bone axis. An empty mesh leaves it at 0.
        if (Float.isFinite(min)) {
            shoulderX = (min + max) * .5f;
        }

        segment(mesh, limb.start, limb.joint, oldY, midY, shoulderX, matrices, buffer, light, overlay, color);
        segment(mesh, limb.joint, limb.end, midY, end, shoulderX, matrices, buffer, light, overlay, color);
    }

    /**
     * Maps the mesh slice between oldStart and oldEnd onto the bone from start to end, scaling y
     * by newLength / .375.
     */
    private static void segment(java.util.List<Face> mesh, Vector3f start, Vector3f end, float oldStart,
                                float oldEnd, float shoulderX, class_4587 matrices, class_4588 buffer,
                                int light, int overlay, int color) {
        var axis = new Vector3f(end).sub(start);
        // The length is read before normalize, because normalize changes axis in place.
        var newLength = axis.length();
        matrices.method_22903();
        matrices.method_46416(start.x, start.y, start.z);
        matrices.method_22907(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), axis.normalize()));
        matrices.method_22905(1, newLength / (oldEnd - oldStart), 1);
        matrices.method_46416(-shoulderX, -oldStart, 0);
        for (var face : mesh) {
            // Clips each face to the slice. Only results with four vertices are drawn, so a side
            // face cut once across stays a quad, while clips that leave three or five vertices are
            // dropped.
            var clipped = clip(clip(Arrays.asList(face.vertices), oldStart, true), oldEnd, false);
            if (clipped.size() == 4) {
                emit(clipped.toArray(new V[0]), face.normal, matrices, buffer, light, overlay, color,
                        new Vector3f(), 1);
            }
        }
        matrices.method_22909();
    }

    /**
     * Sutherland–Hodgman clipping against a horizontal plane. Position and texture coordinates are
     * interpolated at each crossing, points exactly on the plane count as inside, and empty input
     * gives empty output.
     */
    private static java.util.List<V> clip(java.util.List<V> input, float plane, boolean keepAbove) {
        var output = new java.util.ArrayList<V>();
        if (input.isEmpty()) {
            return output;
        }

        V previous = input.getLast();
        var previousInside = keepAbove ? previous.p.y >= plane : previous.p.y <= plane;
        for (V current : input) {
            var currentInside = keepAbove ? current.p.y >= plane : current.p.y <= plane;
            if (previousInside != currentInside) {
                var s = (plane - previous.p.y) / (current.p.y - previous.p.y);
                output.add(new V(mix(previous.p, current.p, s),
                        previous.u + (current.u - previous.u) * s,
                        previous.v + (current.v - previous.v) * s));
            }
            if (currentInside) {
                output.add(current);
            }
            previous = current;
            previousInside = currentInside;
        }
        return output;
    }

    /**
     * Computed once per part and visibility key. The part's offsets are zeroed during the walk, so
     * the captured geometry is in the part's own space.
     */
    private static java.util.List<Face> faces(class_630 part) {
        return FACES.computeIfAbsent(part, key -> new java.util.HashMap<>())
                .computeIfAbsent(PlayerSkinLayers.visibilityKey(part), visibility -> {
            var originalOffset = part.method_32084();
            var result = new java.util.ArrayList<Face>();
            try {
                part.method_2851(0, 0, 0);
                part.method_33425(0, 0, 0);
                part.method_35745(new class_4587(), (pose, path, _childIndex, cube) -> {
                    // Children rejected by PlayerSkinLayers for this part are left out, which is
                    // why the visibility key is part of the cache key.
                    if (!PlayerSkinLayers.visibleChildPath(part, path)) {
                        return;
                    }
                    for (var polygon : cube.field_3649) {
                        var vertices = new V[4];
                        var index = 0;
                        for (var vertex : polygon.comp_3184()) {
                            vertices[index++] = new V(pose.method_23761().transformPosition(new Vector3f(
                                    vertex.method_74250(), vertex.method_74251(), vertex.method_74252())),
                                    vertex.comp_3187(), vertex.comp_3188());
                        }
                        // Normals go through the pose's normal matrix; positions go through the
                        // pose's position matrix.
                        var normal = pose.method_23762().transform(new Vector3f(polygon.comp_3185()));
                        result.add(new Face(vertices, normal));
                    }
                });
            } finally {
                // Restores the offset even if the walk throws, so the shared part is not left with
                // zeroed offsets.
                part.method_32085(originalOffset);
            }
            return result;
        });
    }

    /**
     * Scales each vertex about the average of its four points (hence .25), then adds offset. A
     * size of 1 with a zero offset draws the quad unchanged.
     */
    private static void emit(V[] vertices, Vector3f normal, class_4587 matrices, class_4588 buffer,
                             int light, int overlay, int color, Vector3f offset, float size) {
        var center = new Vector3f();
        for (var vertex : vertices) {
            center.add(vertex.p);
        }
        center.mul(.25f);
        for (var vertex : vertices) {
            var p = new Vector3f(vertex.p).sub(center).mul(size).add(center).add(offset);
            buffer.method_61032(matrices.method_23760(), p)
                    .method_39415(color).method_22913(vertex.u, vertex.v)
                    .method_22922(overlay).method_60803(light)
                    .method_60831(matrices.method_23760(), normal.x, normal.y, normal.z);
        }
    }

    /**
     * u runs along the edges from 0 to 1 and from 3 to 2, and v runs between those edges. The
     * corners (0,0), (1,0), (1,1) and (0,1) return vertices 0, 1, 2 and 3.
     */
    private static V bilerp(V[] vertices, float u, float v) {
        var a = mix(vertices[0].p, vertices[1].p, u);
        var b = mix(vertices[3].p, vertices[2].p, u);
        var topU = vertices[0].u + (vertices[1].u - vertices[0].u) * u;
        var bottomU = vertices[3].u + (vertices[2].u - vertices[3].u) * u;
        var topV = vertices[0].v + (vertices[1].v - vertices[0].v) * u;
        var bottomV = vertices[3].v + (vertices[2].v - vertices[3].v) * u;
        return new V(mix(a, b, v), topU * (1 - v) + bottomU * v, topV * (1 - v) + bottomV * v);
    }

    /**
     * Places each visible part by its offset / 16 plus its motion, and rotates it in ZYX order.
     * Each face is cut into tiles and given a fixed break-away threshold.
     */
    private static void renderVictim(class_572<?> model, DeathBodyRig.Pose original, class_4587 matrices,
                                     class_4588 buffer, int overlay, int color, float progress) {
        final float BISECT = .16f;
        var dissolve = AnimationTimeline.phase(progress, DISSOLVE, GONE);
        for (var part : DeathBodyRig.Part.values()) {
            if (!original.original(part).visible()) {
                continue;
            }
            var native_ = DeathBodyRig.part(model, part);
            var offset = native_.method_41921();
            var motion = original.motion(part);
            matrices.method_22903();
            matrices.method_46416(offset.comp_2997() / 16 + motion.x(),
                    offset.comp_2998() / 16 + motion.y(),
                    offset.comp_2999() / 16 + motion.z());
            matrices.method_22907(new Quaternionf().rotationZYX(motion.zRot(), motion.yRot(), motion.xRot()));
            var faceIndex = 0;
            for (var face : faces(native_)) {
                // Roughly one tile per texel: an edge .25 long gives 4 tiles, and a degenerate
                // edge still gives 1.
                var width = Math.max(1, Math.round(face.vertices[0].p.distance(face.vertices[1].p) * 16));
                var height = Math.max(1, Math.round(face.vertices[0].p.distance(face.vertices[3].p) * 16));
                for (var u = 0; u < width; u++) {
                    for (var v = 0; v < height; v++) {
                        // Stable per-tile hash decides when each tile breaks away and where it drifts.
                        var hash = (long) part.ordinal() * 5323 + faceIndex * 1117L + u * 73L + v * 2377L ^ 0x9E3779B9L;
                        hash = (hash ^ (hash >>> 16)) * 73244475L;
                        var threshold = (hash & 0xFFFF) / 65535f;
                        // Spreads thresholds over .05 to .83.
                        threshold = .05f + .78f * threshold;
                        var amount = dissolve - threshold;
                        // A tile is drawn intact while amount ≤ 0, breaks away while it is between
                        // 0 and BISECT, and is gone past BISECT. For example, threshold .40 with
                        // dissolve .48 gives amount .08 and t = .5: half size, drift -.06 in y and
                        // 1.75 in z, and 128 in the colour's top byte.
                        if (amount > BISECT) {
                            continue;
                        }
                        var quad = new V[] {
                                bilerp(face.vertices, u / (float) width, v / (float) height),
                                bilerp(face.vertices, (u + 1) / (float) width, v / (float) height),
                                bilerp(face.vertices, (u + 1) / (float) width, (v + 1) / (float) height),
                                bilerp(face.vertices, u / (float) width, (v + 1) / (float) height)
                        };
                        var drift = new Vector3f();
                        var scale = 1f;
                        var shade = color;
                        if (amount > 0) {
                            var t = amount / BISECT;
                            // The x drift comes from five hash bits, giving up to 16 steps of .008
                            // either way. Every tile moves down a little and far along +z.
                            drift.set(((hash >>> 8 & 31) - 16) * .008f * t, -.12f * t, t * 3.5f);
                            scale = 1 - t;
                            shade = Math.round(255 * (1 - t)) << 24 | 0xB9F3FF;
                        }
                        // Uses the fixed light value, because renderVictim takes no light
                        // argument.
                        emit(quad, face.normal, matrices, buffer, 0xF000F0, overlay, shade, drift, scale);
                    }
                }
                faceIndex++;
            }
            matrices.method_22909();
        }
    }
}
