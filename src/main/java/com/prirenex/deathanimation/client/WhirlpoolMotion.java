/*
 * Computes the Whirlpool death animation's motion. flow turns scene progress into a spiral: it
 * starts at the scene origin, winds 6.25 turns around a center one outer radius back along local Z
 * while the radius shrinks to zero, then sinks below the floor. root and pose each call flow once.
 * root derives the whole-body placement and tilt from it, and pose derives small per-part
 * rotations that sway with the orbit. The remaining helpers rotate local offsets by the scene's
 * facing and fade the funnel out after the recipe's duration.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

/** Motion profile for the Whirlpool animation. */
@Environment(EnvType.CLIENT)
final class WhirlpoolMotion {
    static final float SWALLOW_PROGRESS = 0.990F;

    private static final float CENTER_X = 0.0F;
    private static final float OUTER_RADIUS = 2.60F;
    /**
     * With the center one radius back, progress 0 gives x = 0 + 2.6·sin 0 = 0 and z = -2.6 +
     * 2.6·cos 0 = 0, so the spiral begins exactly at the scene origin.
     */
    private static final float CENTER_Z = -OUTER_RADIUS;
    private static final float ORBIT_TURNS = 6.25F;

    private static final float RADIAL_START = 0.00F;
    /**
     * The radius reaches zero at progress 0.965, just before the sink window closes at 0.975.
     */
    private static final float RADIAL_END = 0.965F;
    private static final float ANGLE_START = 0.00F;
    private static final float ANGLE_END = 1.00F;
    /**
     * Sinking only happens in the last fifth of progress, while the radius is already small; at
     * progress 0.8 tightening is about 0.92, so the radius is about 0.2.
     */
    private static final float SINK_START = 0.80F;
    private static final float SINK_END = 0.975F;
    private static final float SINK_DISTANCE = 3.25F;
    /** Angular velocity of the orbit once the animation's duration has passed. */
    private static final float TAIL_RADIANS_PER_AGE_TICK = 0.7F;

    private WhirlpoolMotion() {
    }

    static DeathScene.Root root(DeathScene scene) {
        Flow flow = flow(scene, scene.progress());
        float p = flow.progress;
        float q = flow.tightening;
        float angle = flow.angle;

        // Uses the same eased sink window as sinkAt, but without the distance, to tilt the body
        // forward as it plunges.
        float plunge = smooth(phase(p, SINK_START, SINK_END));
        // Offset is relative to the scene's own y. It starts at floorY - y and ends 0.28 + 3.25 =
        // 3.53 lower once tightening and sink both reach 1.
        float verticalPosition = (float) (scene.floorY - scene.y) - descentAt(p);
        // Pitch grows from 10 to 42 degrees, and roll from -12 to -26, as the spiral tightens and
        // plunges.
        float pitch = 10.0F + 14.0F * q + 18.0F * plunge;
        float roll = -12.0F - 14.0F * q;
        // The orbit angle is shifted back a quarter turn and converted to degrees. Past the
        // duration the tail term inside the angle keeps the yaw turning.
        float yaw = (float) Math.toDegrees(angle - Math.PI / 2.0D);
        return new DeathScene.Root(flow.x, verticalPosition, flow.z, pitch, yaw, roll, 1.0F, 1.0F, 1.0F, 0.90F);
    }

    static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        Flow flow = flow(scene, scene.progress());
        float q = flow.tightening;
        float angle = flow.angle;
        // The sway lags the orbit by 1.4 times the last frame's angular step, so a faster spin
        // pushes the sway further behind.
        float phase = angle * 0.35F - flow.angularStep * 1.40F;
        float drag = (float) Math.sin(phase);
        // Suction eases in from 0.78 to 0.96, slightly ahead of the sink window.
        float suction = smooth(phase(flow.progress, 0.78F, 0.96F));
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        switch (part) {
            case 0 -> {
                // Parts 0 and 1 are specified in degrees and converted. Parts 2 to 5 below are
                // already radians.
                x = (float) Math.toRadians(-7.0F - 8.0F * q - 4.0F * suction);
                y = (float) Math.toRadians(-5.0F * drag);
                z = (float) Math.toRadians(5.0F * (float) Math.cos(phase - 0.35F));
            }
            case 1 -> {
                x = (float) Math.toRadians(4.0F + 8.0F * q + 8.0F * suction);
                z = (float) Math.toRadians(4.0F * drag * q);
            }
            case 2, 3 -> {
                // Parts 2 and 4 get side -1 and parts 3 and 5 get +1, which mirrors y and z for
                // the pair while x stays shared.
                float side = part == 2 ? -1.0F : 1.0F;
                x = 0.45F + 0.35F * q + 0.12F * drag;
                y = side * (0.08F + 0.18F * q);
                z = side * (0.35F + 0.18F * q + 0.10F * (float) Math.cos(phase - side * 0.45F));
            }
            case 4, 5 -> {
                float side = part == 4 ? -1.0F : 1.0F;
                x = 0.28F + 0.22F * q + 0.16F * suction + 0.20F * (float) Math.sin(phase - side * 0.50F);
                y = side * (0.04F + 0.08F * q);
                z = side * (0.16F + 0.28F * q) + 0.08F * drag;
            }
            // Any other part index keeps all three rotations at zero.
            default -> {
            }
        }
        return new DeathBodyRig.Motion(false, 0.0F, 0.0F, 0.0F, x, y, z);
    }

    static Flow flow(DeathScene scene, float progress) {
        // Progress is clamped so every window and the orbit stay within [0, 1]. The window from 0
        // to 1 makes orbit equal to p.
        float p = class_3532.method_15363(progress, 0.0F, 1.0F);
        float q = radialTightening(p);
        float orbit = phase(p, ANGLE_START, ANGLE_END);

        float duration = AnimationCatalog.recipe(DeathAnimationConfig.Animation.WHIRLPOOL).ticks();
        float lifecycleAge = scene.age;
        // Age wins once it runs past the clamped progress. For example, with a duration of 40 and
        // age 50 at p = 1, animAge is 50 and the tail adds 10·0.7 = 7 radians.
        float animAge = Math.max(lifecycleAge, p * duration);
        // The previous sample is taken one animationSpeed step earlier, floored at zero, and all
        // the step fields are measured against it.
        float previousAnimAge = Math.max(0.0F, animAge - DeathAnimationConfig.INSTANCE.animationSpeed);
        float previousP = class_3532.method_15363(previousAnimAge / duration, 0.0F, 1.0F);

        float angle = orbitAngle(orbit) + tailAngle(animAge, duration);
        float radius = OUTER_RADIUS * (1.0F - q);

        float previousOrbit = phase(previousP, ANGLE_START, ANGLE_END);
        float previousAngle = orbitAngle(previousOrbit) + tailAngle(previousAnimAge, duration);
        float previousQ = radialTightening(previousP);
        float previousRadius = OUTER_RADIUS * (1.0F - previousQ);

        // Each step is a frame-to-frame delta clamped at zero, so any backward change counts as no
        // movement.
        float angularStep = Math.max(0.0F, angle - previousAngle);
        float radialStep = Math.max(0.0F, previousRadius - radius);
        float tighteningStep = Math.max(0.0F, q - previousQ);
        float sinkStep = Math.max(0.0F, descentAt(p) - descentAt(previousP));

        // sin and cos put angle 0 on the +Z side of the center, which is the scene origin.
        float x = CENTER_X + radius * (float) Math.sin(angle);
        float z = CENTER_Z + radius * (float) Math.cos(angle);
        return new Flow(p, q, orbit, angle, radius, x, z, angularStep, radialStep, tighteningStep, sinkStep);
    }

    static float outerRadius() {
        return OUTER_RADIUS;
    }

    static float centerX(DeathScene scene) {
        return offsetX(scene, CENTER_X, CENTER_Z);
    }

    static float centerZ(DeathScene scene) {
        return offsetZ(scene, CENTER_X, CENTER_Z);
    }

    /**
     * Rotates a local offset about the vertical axis by sceneFacing degrees. At facing 90 the
     * center (0, -2.6) maps to x = -2.6, z ≈ 0.
     */
    static float offsetX(DeathScene scene, float localX, float localZ) {
        float yaw = (float) Math.toRadians(scene.sceneFacing);
        return localX * (float) Math.cos(yaw) + localZ * (float) Math.sin(yaw);
    }

    static float offsetZ(DeathScene scene, float localX, float localZ) {
        float yaw = (float) Math.toRadians(scene.sceneFacing);
        return -localX * (float) Math.sin(yaw) + localZ * (float) Math.cos(yaw);
    }

    static float funnelFade(DeathScene scene) {
        float end = AnimationCatalog.recipe(DeathAnimationConfig.Animation.WHIRLPOOL).ticks();
        // The fade stays at 1 until two ticks past the recipe's length, is 0.5 at ten ticks past,
        // and is 0 from eighteen ticks past.
        return 1.0F - smooth(phase(scene.age, end + 2.0F, end + 18.0F));
    }

    private static float orbitAngle(float orbit) {
        // The quadratic term makes the spin accelerate. Orbit 0.5 gives 0.32·6.25 = 2 turns, and
        // the rate at the end is 1.72/0.28 ≈ 6 times the starting rate.
        return (float) (2.0D * Math.PI * ORBIT_TURNS * (0.28F * orbit + 0.72F * orbit * orbit));
    }

    private static float tailAngle(float animAge, float duration) {
        return Math.max(0.0F, animAge - duration) * TAIL_RADIANS_PER_AGE_TICK;
    }

    private static float radialTightening(float progress) {
        float linear = phase(progress, RADIAL_START, RADIAL_END);
        return smooth(linear);
    }

    private static float sinkAt(float progress) {
        return SINK_DISTANCE * smooth(phase(progress, SINK_START, SINK_END));
    }

    private static float descentAt(float progress) {
        return 0.28F * radialTightening(progress) + sinkAt(progress);
    }

    private static float phase(float value, float start, float end) {
        // The 1.0E-4 floor keeps a zero-length window from dividing by zero. Values before start
        // give 0 and values after end give 1.
        return class_3532.method_15363((value - start) / Math.max(1.0E-4F, end - start), 0.0F, 1.0F);
    }

    private static float smooth(float value) {
        // Smoothstep 3v² - 2v³, with flat ends: 0.25 maps to 0.15625 and 0.5 to 0.5.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Holds the values from one flow call. The four step fields are deltas against the sample one
     * animationSpeed step earlier.
     */
    @Environment(EnvType.CLIENT)
    record Flow(float progress,
                float tightening,
                float orbit,
                float angle,
                float radius,
                float x,
                float z,
                float angularStep,
                float radialStep,
                float tighteningStep,
                float sinkStep) {
    }
}
