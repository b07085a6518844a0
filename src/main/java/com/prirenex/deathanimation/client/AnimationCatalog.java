/*
 * Loads a table of keyframed death-animation recipes from a bundled JSON resource and turns each
 * recipe into per-frame motion for a DeathScene: a root transform for the body, a motion per body
 * part, an overall opacity, and spawned and updated prop entities. Many animations have their own
 * classes, so root, pose, spawn and animate first compare the scene's animation against a fixed
 * set and hand over to that class. The rest fall through to generic keyframe sampling in sample,
 * which blends keys with easing curves or a cubic Hermite spline. spawn builds entities from a
 * recipe's cues in list order and then calls animate once; animate later pairs the i-th cue with
 * the i-th entry of scene.props. RECIPES is filled once during class initialisation and is only
 * read afterwards.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class AnimationCatalog {
    /**
     * Built in the static initialiser, so a bad catalog makes the first use of this class fail
     * with an ExceptionInInitializerError wrapping the IllegalStateException from load; the
     * EnumMap holds at most one recipe per animation.
     */
    private static final Map<DeathAnimationConfig.Animation, Recipe> RECIPES = load();
    private AnimationCatalog() {}

    private static Map<DeathAnimationConfig.Animation, Recipe> load() {
        EnumMap<DeathAnimationConfig.Animation, Recipe> recipes = new EnumMap<>(DeathAnimationConfig.Animation.class);
        // Entries are validated one by one, and any failure aborts the whole load. Failures
        // include an id that is not an Animation constant (valueOf throws), an animation that
        // ReleaseProfile does not allow, fewer than two root keys, a non-positive tick count, or a
        // second entry for the same id. The catch wraps every one of these, along with I/O and
        // JSON errors, in a single IllegalStateException.
        try (InputStream stream = AnimationCatalog.class.getResourceAsStream("/assets/deathanimation/animations/catalog.json")) {
            if (stream == null) throw new IllegalStateException("Missing animation catalog");
            for (Recipe recipe : new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Recipe[].class)) {
                DeathAnimationConfig.Animation animation = DeathAnimationConfig.Animation.valueOf(recipe.id);
                if (!ReleaseProfile.allows(animation)) throw new IllegalStateException("Excluded choreography packaged: " + recipe.id);
                // Short-circuit || means put only runs once the earlier checks pass, and a
                // non-null return from put means the same animation was already loaded, which is
                // treated as a duplicate.
                if (recipe.keys == null || recipe.keys.size() < 2 || recipe.ticks <= 0 || recipes.put(animation, recipe) != null) throw new IllegalStateException("Invalid or duplicate choreography: " + recipe.id);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not read death animation choreography", exception);
        }
        return recipes;
    }

    /**
     * recipe returns null for an animation absent from the catalog. The generic paths of root,
     * pose, alpha, spawn and animate dereference its result, so they require the animation to be
     * catalogued; contains lets callers check first.
     */
    public static boolean contains(DeathAnimationConfig.Animation animation) { return RECIPES.containsKey(animation); }
    public static Recipe recipe(DeathAnimationConfig.Animation animation) { return RECIPES.get(animation); }
    public static class_1792 icon(DeathAnimationConfig.Animation animation) {
        // Resolves the recipe's icon string as an identifier through class_2960.method_60656 and
        // looks it up in the class_7923.field_41178 registry.
        return class_7923.field_41178.method_63535(class_2960.method_60656(recipe(animation).icon));
    }

    /**
     * The order of the checks matters. Bespoke handlers answer first, HangingRagdoll animations
     * and BULLET_BILL get the fixed STILL root, and only the remaining animations reach the
     * generic pipeline below. There a sampled root is lowered to the floor if needed, optionally
     * turned to the scene facing, and finally passed through Acrobatics.adjust.
     */
    public static DeathScene.Root root(DeathScene scene) {
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CARPET_ROLL) {
            return CarpetPlayerWrap.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_AIRLOCK_VERDICT) {
            return AmongUsEjected.root(scene);
        }
        // IMPOSTOR_KILL switches to its own root only from progress 0.49 onward; before that it
        // falls through to the catalog keys like any generic animation.
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_IMPOSTOR_KILL && scene.progress() >= 0.49F) {
            return AmongUsImpostorKill.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_NESTED_DOLLS) {
            return NestedDollClose.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.BAN_HAMMER) {
            // Drops the body straight to floor level (floorY - y) with no easing and turns it to
            // sceneFacing, with zero pitch and roll.
            return new DeathScene.Root(0, (float) (scene.floorY - scene.y), 0, 0, scene.sceneFacing, 0);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0118_INHALE_AND_STAR_SPIT) {
            return KirbyInhaleStarSpit.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1322_PHOTOCOPIER_TONER_TRANSFER) {
            return PhotocopierMassProduction.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1331_PAPER_SHREDDER_STRIP) {
            return PaperShredderStrip.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
            return WashingMachineCycle.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0899_DOMINO_BRIDGE_COLLAPSE) {
            return DominoBridgeCollapse.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BOWLING_SPLIT) {
            // BOWLING_SPLIT is the only bespoke root that is still passed through
            // Acrobatics.adjust; the other early returns skip it.
            return Acrobatics.adjust(scene, BowlingSplit.root(scene));
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0905_CLAW_MACHINE_PRIZE_DROP) {
            return ClawMachinePrizeDrop.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1321_PAPER_AIRPLANE_FOLD) {
            return PaperAirplaneFold.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT) {
            return BankShot.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_SHELL_GAME) {
            return ShellGame.root(scene);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1338_PLAYER_DEFLATE) {
            return PlayerDeflate.root(scene);
        }
        if (HangingRagdoll.supports(scene.animation) || scene.animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL) {
            return DeathScene.Root.STILL;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CALENDAR) {
            return CalendarAgeOut.root(scene);
        }
        // WHIRLPOOL computes its root in code; every other generic animation samples the recipe's
        // root keys at the current progress.
        DeathScene.Root root = scene.animation == DeathAnimationConfig.Animation.WHIRLPOOL
                ? WhirlpoolMotion.root(scene) : sample(recipe(scene.animation).keys, scene.progress());
        if (recipe(scene.animation).grounded) {
            // Lowers the root by the gap to the floor, scaled by smooth(phase(progress, 0, 0.16))
            // so the descent is tied to the first 0.16 of progress. Example: a scene standing 1.5
            // above floorY gets a y offset that reaches -1.5 at full weight.
            float ground = (float) (scene.floorY - scene.y) * AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), 0, 0.16F));
            root = new DeathScene.Root(root.x(), root.y() + ground, root.z(), root.pitch(), root.yaw(), root.roll(), root.sx(), root.sy(), root.sz());
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_DRONE_ELIMINATION) {
            // DRONE_ELIMINATION applies the same floor offset over the first 0.18 of progress,
            // added independently of the grounded flag.
            float ground = (float) (scene.floorY - scene.y)
                    * AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), 0, 0.18F));
            root = new DeathScene.Root(root.x(), root.y() + ground, root.z(), root.pitch(), root.yaw(),
                    root.roll(), root.sx(), root.sy(), root.sz());
        }
        if (recipe(scene.animation).sceneAligned) {
            // Root offsets are written relative to the scene's own axes. Rotating them about Y by
            // sceneFacing degrees and adding sceneFacing to yaw turns the whole motion toward the
            // scene direction. Example: a facing of 90 turns an offset of (0, 0, 1) into (1, 0,
            // 0).
            Vector3f position = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing))
                    .transform(new Vector3f(root.x(), root.y(), root.z()));
            root = new DeathScene.Root(position.x, position.y, position.z, root.pitch(), root.yaw() + scene.sceneFacing, root.roll(), root.sx(), root.sy(), root.sz());
        }
        // Acrobatics.adjust runs last, so its changes apply on top of the grounded and aligned
        // root.
        root = Acrobatics.adjust(scene, root);
        return root;
    }

    public static DeathScene.Root sample(List<Key> keys, float p) {
        // The first loop finds next, the first key whose p is at or beyond p (or the last key),
        // and current, the key just before it. If the key being approached has curve "flow", all
        // nine channels of that span are blended by flow, using the keys on either side as
        // neighbours. Otherwise the second loop picks a and b and eases t by b's curve. Keys must
        // be ordered by p.
        int next = 0;
        while (next < keys.size() - 1 && keys.get(next).p < p) next++;
        int current = Math.max(0, next - 1);
        Key left = keys.get(current), right = keys.get(next);
        // next != current rules out p at or before the first key, where both indices are 0 and
        // there is no span; that case, and every non-flow curve, goes to the eased path below.
        if ("flow".equals(right.curve) && next != current) {
            // At the list ends the neighbour indices clamp, so previous can be left itself and
            // following can be right itself. flow then sees a zero gap and uses a zero tangent on
            // that side.
            Key previous = keys.get(Math.max(0, current - 1));
            Key following = keys.get(Math.min(keys.size() - 1, next + 1));
            float t = AnimationTimeline.phase(p, left.p, right.p);
            return new DeathScene.Root(
                    flow(previous, left, right, following, t, 0), flow(previous, left, right, following, t, 1),
                    flow(previous, left, right, following, t, 2), flow(previous, left, right, following, t, 3),
                    flow(previous, left, right, following, t, 4), flow(previous, left, right, following, t, 5),
                    flow(previous, left, right, following, t, 6), flow(previous, left, right, following, t, 7),
                    flow(previous, left, right, following, t, 8));
        }
        // Starting with a = b = the first key means p at or before the first key returns that
        // key's values with t = 0. Past the last key, a and b both end on the last key, so its
        // values are held.
        Key a = keys.getFirst(), b = a;
        for (Key key : keys) { b = key; if (key.p >= p) break; a = key; }
        float t = a == b ? 0 : AnimationTimeline.phase(p, a.p, b.p);
        // The curve stored on b shapes the approach into b, and a missing curve means smooth. With
        // a raw t of 0.5: linear gives 0.5, in gives 0.25 and out gives 0.75. hold keeps a's
        // values until p reaches b.p exactly, then jumps to b.
        t = switch (b.curve == null ? "smooth" : b.curve) {
            case "linear" -> t; case "in" -> t * t;
            case "out" -> 1 - (1 - t) * (1 - t); case "hold" -> p >= b.p ? 1 : 0;
            default -> AnimationTimeline.smooth(t);
        };
        return new DeathScene.Root(lerp(a.x,b.x,t), lerp(a.y,b.y,t), lerp(a.z,b.z,t), lerp(a.pitch,b.pitch,t), lerp(a.yaw,b.yaw,t), lerp(a.roll,b.roll,t), lerp(a.sx,b.sx,t), lerp(a.sy,b.sy,t), lerp(a.sz,b.sz,t));
    }

    private static float lerp(float a, float b, float p) { return a + (b - a) * p; }
    /**
     * Maps the channel indices used by flow to x, y, z, pitch, yaw, roll, sx, sy and sz in that
     * order; any index above 7 yields sz.
     */
    private static float channel(Key k, int channel) {
        return switch (channel) { case 0 -> k.x; case 1 -> k.y; case 2 -> k.z; case 3 -> k.pitch;
            case 4 -> k.yaw; case 5 -> k.roll; case 6 -> k.sx; case 7 -> k.sy; default -> k.sz; };
    }
    // Weighted harmonic mean of the neighbouring slopes; flat at extrema to avoid overshoot.
    private static float tangent(float before, float after, float h0, float h1) {
        // Returns zero when the slopes on either side differ in sign or either is flat, and when
        // either gap is not positive. Example: before 2, after 1 and both gaps 1 give w0 = w1 = 3,
        // so the tangent is 6 / (1.5 + 3) = 1.33, which lies between the two slopes.
        if (before * after <= 0 || h0 <= 0 || h1 <= 0) return 0;
        float w0 = 2 * h1 + h0, w1 = h1 + 2 * h0;
        return (w0 + w1) / (w0 / before + w1 / after);
    }
    // Cubic Hermite interpolation of one channel between keys a and b.
    private static float flow(Key previous, Key a, Key b, Key following, float t, int c) {
        // h is the progress between the two keys and d the straight-line slope. A channel whose
        // two keys are equal is returned unchanged, so it stays flat across the span even when its
        // neighbours differ.
        float x = channel(a, c), y = channel(b, c), h = b.p - a.p, d = (y - x) / h;
        if (x == y) return x;
        float h0 = a.p - previous.p, h1 = following.p - b.p;
        // A hold curve on a, or on following, drops that end's tangent to zero, so the spline
        // leaves or enters the held value flat. A zero gap at either end of the list does the
        // same.
        float m0 = h0 > 0 && !"hold".equals(a.curve) ? tangent((x - channel(previous, c)) / h0, d, h0, h) : 0;
        float m1 = h1 > 0 && !"hold".equals(following.curve) ? tangent(d, (channel(following, c) - y) / h1, h, h1) : 0;
        float t2 = t * t, t3 = t2 * t;
        // This is the cubic Hermite basis on t from 0 to 1. The tangents are slopes per unit of
        // progress, so they are scaled by h. At t = 0 the result is x, and at t = 1 it is y.
        return (2 * t3 - 3 * t2 + 1) * x + (t3 - 2 * t2 + t) * h * m0 + (-2 * t3 + 3 * t2) * y + (t3 - t2) * h * m1;
    }
    public static void animateFrame(DeathScene scene) {
        // Only recipes flagged frameSampled are driven here; any other animation returns at once.
        // After animate places the props, each class_8113 prop gets a fresh render state through
        // the DisplayStateAccess accessor, is marked not dirty, and has its current method_23317,
        // method_23318 and method_23321 values copied into both fields of each pair.
        if (!contains(scene.animation) || !recipe(scene.animation).frameSampled) return;
        animate(scene);
        for (class_1297 entity : scene.props) {
            if (entity instanceof class_8113 display) {
                DisplayStateAccess access = (DisplayStateAccess) display;
                access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
                access.deathanimations$refreshSubState(false, 1.0f);
                access.deathanimations$setDirty(false);
                entity.field_6014 = entity.field_6038 = entity.method_23317();
                entity.field_6036 = entity.field_5971 = entity.method_23318();
                entity.field_5969 = entity.field_5989 = entity.method_23321();
            }
        }
    }

    /**
     * Resolves the motion of one body part in priority order. Bespoke animations answer first,
     * then the first limb track in the recipe whose part index matches, and otherwise a named pose
     * preset blended in over time. BAN_HAMMER always returns a part that is not detached and has
     * zero motion.
     */
    public static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        if (scene.animation == DeathAnimationConfig.Animation.BAN_HAMMER) return new DeathBodyRig.Motion(false, 0, 0, 0, 0, 0, 0);
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0118_INHALE_AND_STAR_SPIT) {
            return KirbyInhaleStarSpit.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1322_PHOTOCOPIER_TONER_TRANSFER) {
            return PhotocopierMassProduction.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1331_PAPER_SHREDDER_STRIP) {
            return PaperShredderStrip.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
            return WashingMachineCycle.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0899_DOMINO_BRIDGE_COLLAPSE) {
            return DominoBridgeCollapse.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BOWLING_SPLIT) {
            return BowlingSplit.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_IMPOSTOR_KILL) {
            return AmongUsImpostorKill.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0905_CLAW_MACHINE_PRIZE_DROP) {
            return ClawMachinePrizeDrop.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1321_PAPER_AIRPLANE_FOLD) {
            return PaperAirplaneFold.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1338_PLAYER_DEFLATE) {
            return PlayerDeflate.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CALENDAR) {
            return CalendarAgeOut.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.WHIRLPOOL) {
            return WhirlpoolMotion.pose(scene, part);
        }
        Recipe recipe = recipe(scene.animation);
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CARPET_ROLL) {
            return CarpetRoll.pose(scene, part);
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT) {
            return BankShot.pose(scene, part);
        }
        if (recipe.limbs != null) {
            for (PartTrack track : recipe.limbs) {
                // Only the first track with a matching part is used. Its key angles are in degrees
                // and are converted to radians here.
                if (track.part == part) {
                    DeathScene.Root key = sample(track.keys, scene.progress());
                    // A positive visibleUntil fades the part out over the 0.08 of progress before
                    // it, with the fade starting no earlier than 0; zero or a negative value keeps
                    // the part fully visible.
                    float alpha = track.visibleUntil > 0
                            ? 1 - AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(),
                            Math.max(0, track.visibleUntil - 0.08F), track.visibleUntil)) : 1;
                    // The landing value eases from landStart to landEnd when that window has
                    // positive length, and is -1 otherwise.
                    return new DeathBodyRig.Motion(track.detached, key.x(), key.y(), key.z(),
                            (float) Math.toRadians(key.pitch()), (float) Math.toRadians(key.yaw()),
                            (float) Math.toRadians(key.roll()),
                            track.landEnd > track.landStart
                            ? AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), track.landStart, track.landEnd))
                            : -1, alpha);
                }
            }
        }
        // pose must be set on the recipe here, since a switch on a null String throws. An unknown
        // name falls to default and leaves the part unmoved.
        String pose = recipe(scene.animation).pose;
        // blend eases each preset in between progress 0.05 and 0.55.
        float p = scene.progress(), blend = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.05F, 0.55F));
        // Parts 2 and 4 get side -1 and all others +1, so paired parts move in mirrored
        // directions. Parts 2 and 3 count as arms and 4 and up as legs, while some presets move
        // part 0 on its own.
        float side = part == 2 || part == 4 ? -1 : 1;
        boolean arm = part == 2 || part == 3, leg = part >= 4;
        float x=0, y=0, z=0, rx=0, ry=0, rz=0;
        switch (pose) {
            case "walk", "dance", "flap", "glitch" -> {
                // The waving presets share one sine wave with 6, 10 or 18 half-cycles over the
                // animation (walk and dance, flap, glitch), multiplied by 1 - phase(p, 0.75, 1) so
                // the swing dies out near the end. Example: for walk at p = 0.25 the sine term is
                // sin(1.5π) = -1, so without damping an arm with side +1 gets rx = -0.7 before
                // blend.
                float wave = (float) Math.sin(p * Math.PI * (pose.equals("glitch") ? 18 : pose.equals("flap") ? 10 : 6))
                        * (1 - AnimationTimeline.phase(p, 0.75F, 1));
                if (arm) rx = side * wave * (pose.equals("walk") ? 0.7F : 1.5F);
                if (leg) rx = -side * wave * 0.6F;
                if (pose.equals("flap") && arm) rz = side * (1.1F + wave * 0.5F);
                if (pose.equals("glitch")) { x = wave * 0.05F * side; rz = wave * 0.2F; }
            }
            case "spread" -> { if (arm) rz = side * 1.25F; if (leg) rz = side * 0.15F; }
            case "tuck" -> { if (arm) rx = -1.6F; if (leg) rx = -1.1F; if (part == 0) rx = 0.35F; }
            case "kneel" -> { if (leg) rx = 1.5F; if (arm) rx = -0.5F; }
            case "cross" -> { if (leg) { rx = -1.25F; rz = side * 0.8F; } if (arm) { rx = -0.9F; rz = side * 0.25F; } }
            case "bow" -> { if (part == 0) rx = 0.65F; if (arm) { rx = -0.5F; rz = side * 0.15F; } }
            case "balance" -> { if (arm) rx = 3F; if (leg) rz = side * 0.4F; }
            case "puppet" -> { if (arm) { rz = side * 0.9F; rx = -0.4F; } if (part == 0) rz = 0.3F; }
            case "fold" -> { if (arm) { rx = -1.5F; rz = -side * 0.5F; } if (leg) rx = -0.8F; if (part == 0) rx = 0.45F; }
            case "fright" -> { if (arm) { rx = -2F; rz = side * 0.55F; } if (part == 0) rx = -0.25F; if (leg) rz = side * 0.2F; }
            case "hang" -> { if (arm) rx = -3F; if (leg) rx = side * 0.12F; }
            case "pray" -> { if (arm) { rx = -1.4F; rz = -side * 0.5F; } if (leg) rx = 1.2F; if (part == 0) rx = 0.4F; }
            case "melt" -> { y = part * 0.06F * p; if (arm) rz = side * 0.25F; }
            case "stumble" -> { if (arm) { rx = -1.3F; rz = side * 0.4F; } if (leg) rx = side * 0.45F; }
            case "swim" -> { if (arm) { rx = -1.2F; rz = side * 0.5F; } if (leg) rx = side * 0.3F; }
            default -> {}
        }
        // x, y and all three rotations are scaled by blend. z is passed unscaled, but no preset
        // sets it.
        return new DeathBodyRig.Motion(false, x * blend, y * blend, z, rx * blend, ry * blend, rz * blend);
    }

    public static float alpha(DeathScene scene) {
        // While a shell game runs, its own visibility decides: fully shown or hidden. A
        // visibleUntil above 1 means no fade. A fadeStart at or after visibleUntil gives a hard
        // cut at visibleUntil. Otherwise opacity eases from 1 to 0 between fadeStart (by default
        // max(0.1, visibleUntil - 0.16)) and visibleUntil. Example: visibleUntil 0.9 with no
        // fadeStart fades over 0.74 to 0.9, while visibleUntil 0.2 fades over 0.1 to 0.2.
        if (scene.shellGame() != null) return scene.shellGame().playerVisible() ? 1 : 0;
        float until = recipe(scene.animation).visibleUntil;
        Float start = recipe(scene.animation).fadeStart;
        if (until > 1) return 1;
        if (start != null && start >= until) return scene.progress() < until ? 1 : 0;
        return 1 - AnimationTimeline.smooth(AnimationTimeline.phase(
                scene.progress(), start == null ? Math.max(0.1F, until - 0.16F) : start, until));
    }

    /**
     * Bespoke animations spawn their own entities and return without the generic animate call at
     * the end, and AIRLOCK_VERDICT spawns nothing. For generic recipes, each cue is handled in
     * list order by the first field set among actor, text and item, with the block path as the
     * fallback.
     */
    public static void spawn(DeathScene scene, Consumer<class_1297> add) {
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1322_PHOTOCOPIER_TONER_TRANSFER) {
            PhotocopierMassProduction.start(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_NESTED_DOLLS) {
            NestedDollClose.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0118_INHALE_AND_STAR_SPIT) {
            KirbyInhaleStarSpit.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_SHELL_GAME) {
            ShellGame.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1331_PAPER_SHREDDER_STRIP) {
            PaperShredderStrip.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
            WashingMachineCycle.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0899_DOMINO_BRIDGE_COLLAPSE) {
            DominoBridgeCollapse.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BOWLING_SPLIT) {
            BowlingSplit.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0905_CLAW_MACHINE_PRIZE_DROP) {
            ClawMachinePrizeDrop.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1321_PAPER_AIRPLANE_FOLD) {
            PaperAirplaneFold.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CALENDAR) {
            CalendarAgeOut.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CARPET_ROLL) {
            CarpetRoll.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT) {
            BankShot.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN) {
            FredbearBite.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_IMPOSTOR_KILL) {
            AmongUsImpostorKill.spawn(scene, add);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_AIRLOCK_VERDICT) {
            return;
        }
        for (Cue cue : recipe(scene.animation).props) {
            // Actor cues are spawned entirely by PlayerActors.spawn with the same add consumer,
            // and skip the shared placement below.
            if (cue.actor != null) {
                PlayerActors.spawn(scene, cue, add);
                continue;
            }
            class_1297 entity;
            if (cue.text != null) {
                class_8113.class_8123 display = class_1299.field_42457.method_5883(
                        scene.level, class_3730.field_16462);
                // A null from method_5883 skips the cue, so nothing is added for it.
                if (display == null) continue;
                // {player} in the cue text is replaced by the scene's sourceName. textColor falls
                // back to 0xFFFFFF when unset, and bold follows the cue.
                display.method_48911(class_2561.method_43470(cue.text.replace("{player}", scene.sourceName))
                        .method_27694(style -> style.method_36139(cue.textColor == null ? 0xFFFFFF : cue.textColor)
                                .method_10982(cue.bold)));
                display.method_48909((byte) -1);
                display.method_48910(0);
                display.method_48912((byte) 3);
                // method_48847 receives field_42406 for GUI scenes and field_42409 otherwise.
                display.method_48847(scene.gui
                        ? class_8113.class_8114.field_42406 : class_8113.class_8114.field_42409);
                entity = display;
            } else if (cue.item != null) {
                class_8113.class_8122 display = class_1299.field_42456.method_5883(
                        scene.level, class_3730.field_16462);
                if (display == null) continue;
                class_1799 stack = new class_1799(class_7923.field_41178.method_63535(
                        class_2960.method_60656(cue.item)));
                // A model string sets the field_54199 component of the stack to that identifier
                // and sets method_48896 to field_4319; without one, the plain item stack is used.
                if (cue.model != null) {
                    stack.method_57379(class_9334.field_54199, class_2960.method_60654(cue.model));
                    display.method_48896(class_811.field_4319);
                }
                display.method_48897(stack);
                entity = display;
            } else {
                class_8113.class_8115 display = class_1299.field_42460.method_5883(
                        scene.level, class_3730.field_16462);
                if (display == null) continue;
                // The block is looked up by name in the registry and its method_9564 state is used
                // unless ground sampling replaces it.
                class_2680 state = class_7923.field_41175.method_63535(class_2960.method_60656(cue.block)).method_9564();
                // Ground sampling starts at the column under the first key's x/z offset, floored
                // to whole coordinates, just below floorY, and checks the positions
                // method_10087(depth) for depth 0 to 15. The first position passing both checks
                // supplies the state; if none does, the registry state stays. cue.keys must not be
                // empty here.
                if (cue.sampleGround) {
                    Key first = cue.keys.getFirst();
                    int x = class_3532.method_15357(scene.x + first.x), z = class_3532.method_15357(scene.z + first.z);
                    class_2338 ground = class_2338.method_49637(x, scene.floorY - 0.02, z);
                    for (int depth = 0; depth < 16; depth++) {
                        class_2680 found = scene.level.method_8320(ground.method_10087(depth));
                        if (!found.method_26215() && !found.method_26220(scene.level, ground.method_10087(depth)).method_1110()) {
                            state = found;
                            break;
                        }
                    }
                }
                display.method_48883(state);
                entity = display;
            }
            if (cue.fullBright) {
                ((class_8113) entity).method_48846(new class_8104(15, 15));
            }
            // Every generic prop starts at the scene origin. The animate call after the loop
            // immediately gives each one its progress-dependent transform and position.
            entity.method_5814(scene.x, scene.y, scene.z);
            add.accept(entity);
        }
        animate(scene);
    }

    /**
     * Bespoke animations other than PHOTOCOPIER return early to their own animate, while
     * PHOTOCOPIER runs the generic cue loop and then its own animate at the end. The loop samples
     * each cue's keys at the current progress and places the paired prop by one of several
     * exclusive paths: actor, hand anchor or beam, hanging physics, or the generic transform with
     * optional tethers.
     */
    public static void animate(DeathScene scene) {
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_NESTED_DOLLS) {
            NestedDollClose.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0118_INHALE_AND_STAR_SPIT) {
            KirbyInhaleStarSpit.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_SHELL_GAME) {
            ShellGame.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1331_PAPER_SHREDDER_STRIP) {
            PaperShredderStrip.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
            WashingMachineCycle.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0899_DOMINO_BRIDGE_COLLAPSE) {
            DominoBridgeCollapse.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BOWLING_SPLIT) {
            BowlingSplit.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_0905_CLAW_MACHINE_PRIZE_DROP) {
            ClawMachinePrizeDrop.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1321_PAPER_AIRPLANE_FOLD) {
            PaperAirplaneFold.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CALENDAR) {
            CalendarAgeOut.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.PILOT_CARPET_ROLL) {
            CarpetRoll.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT) {
            BankShot.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN) {
            FredbearBite.animate(scene);
            return;
        }
        if (scene.animation == DeathAnimationConfig.Animation.BATCH01_IMPOSTOR_KILL) {
            AmongUsImpostorKill.animate(scene);
            return;
        }
        float p = scene.progress();
        List<Cue> cues = recipe(scene.animation).props;
        // Looping only to the shorter list means extra cues or extra props are left alone rather
        // than indexed out of range.
        for (int i = 0; i < Math.min(cues.size(), scene.props.size()); i++) {
            Cue cue = cues.get(i);
            class_1297 entity = scene.props.get(i);
            DeathScene.Root key = sample(cue.keys, p);
            // The ban hammer model's sampled keys are replaced by the computed swing pose.
            if (scene.animation == DeathAnimationConfig.Animation.BAN_HAMMER && cue.model != null
                    && cue.model.endsWith("weapons/ban_hammer")) {
                key = BanHammer.swingPose(scene, p);
            }
            if (cue.actor != null) { PlayerActors.update(scene, entity, cue, key); continue; }
            // A cue is visible only inside [start, end) of progress, only in GUI scenes when
            // guiOnly is set, and only with visualEffects enabled when it is a visual effect. A
            // hidden prop is shrunk by a factor of 0.0001 rather than removed. Example: start 0.2
            // and end 0.6 show the prop from p = 0.2 and hide it again at p = 0.6.
            float visible = p >= cue.start && p < cue.end && (!cue.guiOnly || scene.gui)
                    && (!cue.visualEffect || DeathAnimationConfig.INSTANCE.visualEffects) ? 1 : 0.0001F;
            if (cue.actorAnchor != null || cue.actorBeam) {
                boolean rightHandWeapon = "right_hand_weapon".equals(cue.actorAnchor);
                boolean leftHandWeapon = "left_hand_weapon".equals(cue.actorAnchor);
                boolean mouthWeapon = "mouth_weapon".equals(cue.actorAnchor);
                boolean rightHandEffect = "right_hand_effect".equals(cue.actorAnchor);
                boolean leftHandEffect = "left_hand_effect".equals(cue.actorAnchor);
                // mouth_weapon uses the mouth pose, and any of the four hand anchors uses
                // weaponPose, with true for the right-hand variants. Any other anchor value, or a
                // beam with no anchor, gets null and falls back to the midpoint of
                // PlayerActors.handPose with no rotation.
                PlayerActors.WeaponPose handPose = mouthWeapon ? PlayerActors.mouthWeaponPose(scene)
                        : rightHandWeapon || leftHandWeapon || rightHandEffect || leftHandEffect
                        ? PlayerActors.weaponPose(scene, rightHandWeapon || rightHandEffect) : null;
                class_243 midpoint = handPose == null
                        ? PlayerActors.handPose(scene).midpoint() : handPose.grip();
                Quaternionf rotation = handPose == null ? new Quaternionf() : new Quaternionf(handPose.rotation());
                Vector3f scale = new Vector3f(key.sx() * visible, key.sy() * visible, key.sz() * visible);
                Vector3f position = new Vector3f((float) midpoint.field_1352, (float) midpoint.field_1351, (float) midpoint.field_1350);
                // The beam runs from the grip to a point 1.05 above the scene origin. The key's sx
                // stretches it along its length, while sy and sz set its cross-section.
                if (cue.actorBeam) {
                    Vector3f towardTarget = new Vector3f((float) (scene.x - midpoint.field_1352),
                            (float) (scene.y + 1.05D - midpoint.field_1351),
                            (float) (scene.z - midpoint.field_1350));
                    Vector3f direction = new Vector3f(towardTarget);
                    if (direction.lengthSquared() < 1.0E-8F) {
                        direction.set(handPose.direction());
                    }
                    // rotationTo turns local +Z onto the beam direction, and the prop is moved
                    // half the length along it to the beam's centre. Example: a target 2 away
                    // gives length 2, a centre 1 along the beam and a z scale of 2 × sx.
                    float length = Math.max(0.01F, direction.length());
                    direction.normalize();
                    rotation.rotationTo(new Vector3f(0, 0, 1), direction);
                    position.add(new Vector3f(direction).mul(length * 0.5F));
                    scale.set(key.sy() * visible, key.sz() * visible, length * key.sx() * visible);
                } else if (rightHandWeapon || leftHandWeapon || mouthWeapon) {
                    // Weapons are pushed out along the hand direction by 0.25 times the largest
                    // key scale, then turned by the key's yaw, pitch and roll in that order. The
                    // key offset is applied in this turned frame.
                    float weaponScale = Math.max(key.sx(), Math.max(key.sy(), key.sz()));
                    position.add(new Vector3f(handPose.direction()).mul(0.25F * weaponScale));
                    rotation.rotateY((float) Math.toRadians(key.yaw()))
                            .rotateX((float) Math.toRadians(key.pitch()))
                            .rotateZ((float) Math.toRadians(key.roll()));
                    Vector3f handOffset = new Vector3f(key.x(), key.y(), key.z());
                    rotation.transform(handOffset);
                    position.add(handOffset);
                    scale.mul(visible);
                } else if (rightHandEffect || leftHandEffect) {
                    // Effects apply the key offset in the hand's frame before the key rotation is
                    // added, so, unlike weapons, rotating an effect's keys does not move it.
                    Vector3f localOffset = new Vector3f(key.x(), key.y(), key.z());
                    rotation.transform(localOffset);
                    position.add(localOffset);
                    rotation.rotateY((float) Math.toRadians(key.yaw()))
                            .rotateX((float) Math.toRadians(key.pitch()))
                            .rotateZ((float) Math.toRadians(key.roll()));
                    scale.mul(visible);
                } else scale.mul(visible);
                // The ban hammer model gets an extra half turn about Y, composed on the right of
                // its rotation, in the model's local frame.
                if (scene.animation == DeathAnimationConfig.Animation.BAN_HAMMER
                        && cue.model != null && cue.model.endsWith("weapons/ban_hammer")) {
                    rotation.mul(new Quaternionf().rotationY((float) Math.toRadians(180)));
                }
                ((class_8113) entity).method_48849(new class_4590(new Vector3f(), rotation, scale, new Quaternionf()));
                // Anchored props use absolute coordinates with zero translation in the transform,
                // and the paired fields take the same coordinates.
                entity.method_5814(position.x, position.y, position.z);
                entity.field_6014 = entity.field_6038 = position.x;
                entity.field_6036 = entity.field_5971 = position.y;
                entity.field_5969 = entity.field_5989 = position.z;
                continue;
            }
            if (cue.modelFrames != null && entity instanceof class_8113.class_8122 itemDisplay) {
                String model = cue.model;
                // Frames are read in order, and the last one whose p has been reached wins,
                // starting from cue.model, so frames must be sorted by p. Example: with frames at
                // 0.3 and 0.7, cue.model is used before 0.3, the first frame's model from 0.3, and
                // the second's from 0.7.
                for (ModelFrame frame : cue.modelFrames) { if (frame.p > p) break; model = frame.model; }
                class_2960 wanted = class_2960.method_60654(model);
                class_1799 current = itemDisplay.method_48900();
                // The stack is copied and replaced only when the wanted model differs from the
                // current component, so an unchanged frame leaves the display's stack as it is.
                if (!wanted.equals(current.method_58694(class_9334.field_54199))) {
                    class_1799 replacement = current.method_7972();
                    replacement.method_57379(class_9334.field_54199, wanted);
                    itemDisplay.method_48897(replacement);
                }
            }
            // For hanging animations the scene's HangingRagdoll may take over a prop. A true
            // return means it has already placed the prop, and the generic transform is skipped.
            if (HangingRagdoll.supports(scene.animation)) {
                HangingRagdoll physics = scene.hanging();
                if (physics != null && physics.animateProp(cue, entity, key, visible)) continue;
            }
            Vector3f scale = new Vector3f(key.sx()*visible, key.sy()*visible, key.sz()*visible);
            // Key angles are in degrees; rotationZYX takes roll, yaw and pitch in that argument
            // order.
            Quaternionf rotation = new Quaternionf().rotationZYX((float) Math.toRadians(key.roll()), (float) Math.toRadians(key.yaw()), (float) Math.toRadians(key.pitch()));
            // Block cues get the rotated negative half of their scaled size as an offset, which
            // centres a box spanning 0 to 1 on the position; other cues get none. The offset
            // depends on rotation, so each later branch that changes rotation recomputes it.
            Vector3f offset = cue.block != null
                    ? rotation.transform(new Vector3f(scale).mul(-0.5F)) : new Vector3f();
            Vector3f position = new Vector3f(key.x(), key.y(), key.z());
            if (recipe(scene.animation).grounded) {
                // BAN_HAMMER props drop the full floor gap at once. Other grounded recipes use the
                // same eased descent over the first 0.16 of progress as the root, so props keep
                // level with the body.
                position.y += (float) (scene.floorY - scene.y) * (scene.animation == DeathAnimationConfig.Animation.BAN_HAMMER
                        ? 1 : AnimationTimeline.smooth(AnimationTimeline.phase(p, 0, 0.16F)));
            }
            if (cue.sampleGround) {
                // Snaps x and z to the centre of the block column under the prop, relative to the
                // scene origin. Example: scene.x 10.3 and key x 0.9 give floor(11.2) + 0.5 - 10.3
                // = 1.2.
                position.x = (float) (Math.floor(scene.x + key.x()) + 0.5 - scene.x);
                position.z = (float) (Math.floor(scene.z + key.z()) + 0.5 - scene.z);
            }
            // Turns both the position and the rotation by sceneFacing about Y; attach takes
            // precedence, so attached props skip this.
            if (recipe(scene.animation).sceneAligned && !recipe(scene.animation).attach) {
                Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
                facing.transform(position); rotation.premul(facing);
                offset = cue.block != null
                        ? rotation.transform(new Vector3f(scale).mul(-0.5F)) : new Vector3f();
            }
            if (recipe(scene.animation).attach) {
                // Attached props ride the body. The rotation is composed as the body root's yaw,
                // pitch and roll, then 180 minus the avatar's field_6283 about Y. The position is
                // turned by it and offset by the body root, and the same rotation is prepended to
                // the prop's own.
                DeathScene.Root body = scene.root();
                Quaternionf bodyRotation = new Quaternionf()
                        .rotationY((float) Math.toRadians(body.yaw()))
                        .rotateX((float) Math.toRadians(body.pitch()))
                        .rotateZ((float) Math.toRadians(body.roll()))
                        .rotateY((float) Math.toRadians(180 - scene.avatar.field_6283));
                bodyRotation.transform(position);
                position.add(body.x(), body.y(), body.z());
                rotation.premul(bodyRotation);
                offset = cue.block != null
                        ? rotation.transform(new Vector3f(scale).mul(-0.5F)) : new Vector3f();
            }
            if (scene.animation == DeathAnimationConfig.Animation.BAN_HAMMER && cue.model != null
                    && cue.model.endsWith("weapons/ban_hammer")) {
                rotation.mul(new Quaternionf().rotationY((float) Math.toRadians(180)));
            }
            if (scene.animation == DeathAnimationConfig.Animation.BATCH01_DRONE_ELIMINATION) {
                // Cues with a dissolvePart start at that part's centre plus the key offset and
                // slide, eased, to FortniteElimination.intake across the cue's start-end window.
                // All other cues of this animation are lowered by the full floor gap.
                if (cue.dissolvePart != null) {
                    float travel = AnimationTimeline.smooth(
                            AnimationTimeline.phase(p, cue.start, cue.end));
                    Vector3f origin = Acrobatics.partCenter(scene, cue.dissolvePart)
                            .add(position);
                    position.set(origin).lerp(FortniteElimination.intake(scene), travel);
                } else position.y += (float) (scene.floorY - scene.y);
            }
            // Text props drop the key rotation and keep only scale and offset.
            if (cue.text != null) rotation.identity();
            ((class_8113) entity).method_48849(new class_4590(offset, rotation, scale, new Quaternionf()));
            // Generic positions are offsets from the scene origin and become absolute here.
            entity.method_5814(scene.x + position.x, scene.y + position.y, scene.z + position.z);
            // A rope tied to a player actor replaces the transform and position just set. It runs
            // from the cue's anchor, turned by sceneFacing and lowered with the same eased floor
            // descent, to the actor's tether point, which is used as an absolute position.
            // tetherSide defaults to 0.
            if (cue.tetherActor() != null && entity instanceof class_8113.class_8122) {
                class_243 endpoint = PlayerActors.actorTetherPoint(scene,
                        cue.tetherActor(), cue.tetherSide() == null ? 0 : cue.tetherSide());
                Vector3f anchor = new Vector3f(cue.anchorX() == null ? 0 : cue.anchorX(),
                        cue.anchorY() == null ? 0 : cue.anchorY(),
                        cue.anchorZ() == null ? 0 : cue.anchorZ());
                new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(anchor);
                float ground = (float) (scene.floorY - scene.y)
                        * AnimationTimeline.smooth(AnimationTimeline.phase(p, 0, 0.16F));
                anchor.add((float) scene.x, (float) (scene.y + ground), (float) scene.z);
                Vector3f from = new Vector3f(anchor.x, anchor.y, anchor.z);
                Vector3f to = new Vector3f((float) endpoint.field_1352, (float) endpoint.field_1351, (float) endpoint.field_1350);
                Vector3f direction = new Vector3f(to).sub(from);
                float length = direction.length();
                // A near-zero span points along +X with a tiny length, so rotationTo still gets a
                // unit direction.
                if (length < 0.0001F) { direction.set(1, 0, 0); length = 0.0001F; }
                else direction.div(length);
                // rotationTo aligns local +X with the rope, sx is stretched by the rope length,
                // and the prop sits at the midpoint with no transform translation. Example: ends 3
                // apart give an x scale of 3 × sx, centred 1.5 from each end.
                Quaternionf ropeRotation = new Quaternionf().rotationTo(new Vector3f(1, 0, 0), direction);
                Vector3f ropeScale = new Vector3f(length * key.sx() * visible,
                        key.sy() * visible, key.sz() * visible);
                Vector3f midpoint = new Vector3f(from).add(to).mul(0.5F);
                ((class_8113) entity).method_48849(new class_4590(
                        new Vector3f(), ropeRotation, ropeScale, new Quaternionf()));
                entity.method_5814(midpoint.x, midpoint.y, midpoint.z);
                entity.field_6014 = entity.field_6038 = midpoint.x;
                entity.field_6036 = entity.field_5971 = midpoint.y;
                entity.field_5969 = entity.field_5989 = midpoint.z;
            } else if (cue.tetherPart != null) {
                // A rope to a body part is built in scene-local space, from the facing-turned
                // anchor to Acrobatics.partCenter. It aligns +Y with that span, has a fixed 0.025
                // cross-section and a length of at least 0.001, and is centred by the rotated
                // negative half-scale offset. Example: anchor (0, 3, 0) and part centre (0, 1, 0)
                // give length 2, +Y turned to -Y, scale (0.025, 2, 0.025) and a midpoint 2 above
                // the scene origin.
                Vector3f endpoint = Acrobatics.partCenter(scene, cue.tetherPart);
                Vector3f anchor = new Vector3f(cue.anchorX == null ? 0 : cue.anchorX, cue.anchorY == null ? 0 : cue.anchorY, cue.anchorZ == null ? 0 : cue.anchorZ);
                new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(anchor);
                Vector3f direction = new Vector3f(endpoint).sub(anchor);
                float distance = direction.length();
                float length = Math.max(0.001F, distance);
                if (distance < 0.000001F) direction.set(0, 1, 0); else direction.div(distance);
                Quaternionf ropeRotation = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), direction);
                Vector3f ropeScale = new Vector3f(0.025F * visible, length * visible, 0.025F * visible);
                Vector3f ropeOffset = ropeRotation.transform(new Vector3f(ropeScale).mul(-0.5F));
                ((class_8113) entity).method_48849(new class_4590(ropeOffset, ropeRotation, ropeScale, new Quaternionf()));
                Vector3f midpoint = anchor.add(endpoint).mul(0.5F);
                entity.method_5814(scene.x + midpoint.x, scene.y + midpoint.y, scene.z + midpoint.z);
            }
        }
        // PHOTOCOPIER's own animate runs only after the generic loop has placed its catalog props.
        if (scene.animation == DeathAnimationConfig.Animation.FULL_1322_PHOTOCOPIER_TONER_TRANSFER) {
            PhotocopierMassProduction.animate(scene);
        }
    }

    /**
     * Filled by Gson from catalog.json; load requires ticks to be positive and keys, the root
     * track, to hold at least two entries. visibleUntil and fadeStart drive alpha, pose names a
     * preset for pose, limbs override presets per part, and props are the cues spawned and
     * animated in order. The attach, sceneAligned, grounded and frameSampled flags switch
     * placement paths in root, animate and animateFrame.
     */
    @Environment(EnvType.CLIENT) public record Recipe(String id, String title, String description, int ticks,
            String icon, int accent, String pose, float visibleUntil, List<Key> keys, List<Cue> props,
            String particle, String sound, boolean attach, String reference, String collection, List<PartTrack> limbs,
            List<Stunt> stunts, boolean sceneAligned, List<EffectCue> events, Float fadeStart, boolean grounded,
            String previewSkin, boolean frameSampled, List<Float> previewBounds) {}
    @Environment(EnvType.CLIENT) public record EffectCue(float p, String sound, String particle, int count, Float pitch, Float volume) {}
    @Environment(EnvType.CLIENT) public record Stunt(float start, float end, boolean land, Float pivotY) {}
    /**
     * part is matched against the index given to pose, and keys are sampled like root keys, with
     * angles in degrees. A visibleUntil above 0 fades the part out, and landStart to landEnd is an
     * eased landing window, reported as -1 when landEnd is not after landStart.
     */
    @Environment(EnvType.CLIENT) public record PartTrack(int part, boolean detached, List<Key> keys, float visibleUntil, float landStart, float landEnd) {}
    /**
     * p is the progress at which the key applies, pitch, yaw and roll are degrees, and sx, sy and
     * sz are scale factors. curve shapes the approach into this key: linear, in, out, hold or
     * flow, with smooth used for null or any other name.
     */
    @Environment(EnvType.CLIENT) public record Key(float p,float x,float y,float z,float pitch,float yaw,float roll,float sx,float sy,float sz,String curve) {}
    /**
     * From progress p onward the item model is model, until a later frame's p is reached.
     */
    @Environment(EnvType.CLIENT) public record ModelFrame(float p, String model) {}
    /**
     * spawn picks the first of actor, text and item that is set, in that order, and falls back to
     * block. keys are sampled every frame, and start and end bound visibility. Boxed fields such
     * as textColor, tetherPart and the anchors are null when unset and fall back to white or zero
     * where they are read.
     */
    @Environment(EnvType.CLIENT) public record Cue(String block,String item,String text,Integer textColor,boolean bold,List<Key> keys,float start,float end,String model,Integer tetherPart,Float anchorX,Float anchorY,Float anchorZ,boolean sampleGround,boolean fullBright,boolean guiOnly,Integer dissolvePart,String hangingRole,Integer hangingIndex,List<ModelFrame> modelFrames,boolean visualEffect,String actor,List<PartTrack> actorLimbs,Float opacity,Float actorPivotY,String actorAnchor,boolean actorBeam,String tetherActor,Float tetherSide) {}
}
