/*
 * Precomputes how nine tiles topple into each other and onto the victim, modelled as rigid
 * rectangles in the z-y plane turning about their front bottom edges. The constructor runs 16
 * substeps per tick, storing each tilt in frames and recording first contacts and the impact tick.
 * sample interpolates those frames. Instances are cached per duration and shared by scenes of
 * equal length.
 */
package com.prirenex.deathanimation.client;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class DominoChainPhysics {
    private static final Map<Integer, DominoChainPhysics> CACHE = new ConcurrentHashMap<>();
    static DominoChainPhysics forDuration(int ticks) {
        return CACHE.computeIfAbsent(ticks, DominoChainPhysics::new);
    }
    static final int COUNT = 9;
    static final int SUBSTEPS = 16;
    static final double PLAYER_HEIGHT = 1.8;
    static final double PLAYER_HALF_DEPTH = 0.3;
    static final double PIVOT_DISTANCE = 1.3;

    final double[] height = new double[COUNT];
    final double[] width = new double[COUNT];
    final double[] depth = new double[COUNT];
    final double[] pivotZ = new double[COUNT];
    final double[] contactTicks = new double[COUNT - 1];
    final double[][] frames;
    final double finalAngle = Math.atan(5.503355704697986);
    double impactTick = Double.NaN;

    DominoChainPhysics(int ticks) {
        Arrays.fill(contactTicks, Double.NaN);
        for (int i = 0; i < COUNT; i++) {
            boolean last = i == COUNT - 1;
            height[i] = last ? 3.2 : 2.1;
            width[i] = last ? 1.8 : 0.9;
            depth[i] = last ? 0.26 : 0.20;
            // Pivots are 0.78 apart, with the last 1.3 before the victim at z 0: tile 8 sits at
            // -1.3 and tile 0 at -7.54.
            pivotZ[i] = -PIVOT_DISTANCE - (COUNT - 1 - i) * 0.78;
        }

        frames = new double[ticks * SUBSTEPS + 1][COUNT];
        double[] angles = new double[COUNT];
        double[] omega = new double[COUNT];
        double dt = 1.0 / SUBSTEPS;
        boolean released = false;
        for (int step = 1; step < frames.length; step++) {
            double tick = step * dt;
            // The first tile is pushed once, at 8 percent of the duration (tick 4.8 for 60 ticks).
            if (!released && tick >= ticks * 0.08) {
                released = true;
                omega[0] = 0.035;
            }
            for (int i = 0; i < COUNT; i++) {
                // Velocity updates before angle. Torque grows with the sine of the tilt, and
                // shorter tiles gain speed faster. Tilts cap at flat, or at finalAngle for the
                // last tile.
                omega[i] += 0.0367875 / height[i] * Math.sin(angles[i]) * dt;
                angles[i] = Math.min(i == COUNT - 1 ? finalAngle : Math.PI / 2.0, angles[i] + omega[i] * dt);
            }
            // On first contact pass momentum to the next tile, then keep each tile from sinking into the ones ahead.
            for (int i = COUNT - 2; i >= 0; i--) {
                if (overlaps(i, angles[i], i + 1, angles[i + 1]) && Double.isNaN(contactTicks[i])) {
                    contactTicks[i] = tick;
                    // Contact lever arms and thin-plate inertias about the base edge (w * d * h^3
                    // / 3) give an impulse clamped at zero, so it only pushes the next tile and
                    // slows this one.
                    double ra = height[i] * Math.cos(angles[i] - angles[i + 1]);
                    double rb = Math.max(0.1, height[i] * Math.cos(angles[i]) / Math.max(0.1, Math.cos(angles[i + 1])));
                    double ia = width[i] * depth[i] * Math.pow(height[i], 3) / 3.0;
                    double ib = width[i + 1] * depth[i + 1] * Math.pow(height[i + 1], 3) / 3.0;
                    double impulse = Math.max(0.0, (ra * omega[i] - rb * omega[i + 1]) / (ra * ra / ia + rb * rb / ib));
                    omega[i] = Math.max(0.0, omega[i] - impulse * ra / ia);
                    omega[i + 1] += impulse * rb / ib;
                }
                angles[i] = safeAngle(i, angles);
            }
            frames[step] = angles.clone();
            // Impact is the first substep where the last tile's face, above the victim's near
            // side, is at most 1.805 high. A duration too short to reach it makes construction
            // fail.
            if (Double.isNaN(impactTick) && faceHeight(angles[COUNT - 1], PLAYER_HALF_DEPTH) <= 1.805) {
                impactTick = tick;
            }
        }
        if (Double.isNaN(impactTick)) throw new IllegalStateException("Domino chain never reaches the victim");
    }

    /**
     * Clamps to the frame range and blends neighbouring rows linearly; tick 2.53 blends rows 40
     * and 41 at 0.48. It then re-resolves overlaps back to front, because blended angles can
     * interpenetrate.
     */
    double[] sample(double tick) {
        double frame = Math.max(0.0, Math.min(frames.length - 1, tick * SUBSTEPS));
        int index = (int) frame;
        int next = Math.min(index + 1, frames.length - 1);
        double[] sampled = new double[COUNT];
        for (int i = 0; i < COUNT; i++) {
            sampled[i] = frames[index][i] + (frames[next][i] - frames[index][i]) * (frame - index);
        }
        for (int i = COUNT - 2; i >= 0; i--) sampled[i] = safeAngle(i, sampled);
        return sampled;
    }

    /**
     * Finds a clear tilt at or below angleSet[i]. It steps down by 0.01 until no later tile
     * overlaps, then bisects 14 times toward the overlapping value, to within about 6e-7 radians.
     * If even 0 overlaps, 0 is returned.
     */
    private double safeAngle(int i, double[] angleSet) {
        double high = angleSet[i];
        if (!overlapsLater(i, high, angleSet)) return high;
        double low = high;
        while (low > 0.0 && overlapsLater(i, low, angleSet)) low = Math.max(0.0, low - 0.01);
        for (int n = 0; n < 14; n++) {
            double mid = (low + high) / 2.0;
            if (overlapsLater(i, mid, angleSet)) high = mid;
            else low = mid;
        }
        return low;
    }

    private boolean overlapsLater(int i, double angle, double[] angleSet) {
        for (int j = i + 1; j < COUNT; j++) {
            if (overlaps(i, angle, j, angleSet[j])) return true;
        }
        return false;
    }

    /**
     * Upright, a tile's center is d/2 behind its pivot at height h/2; lying flat, it is h/2 ahead
     * at height d/2.
     */
    double centerZ(int i, double a) {
        return pivotZ[i] + height[i] * 0.5 * Math.sin(a) - depth[i] * 0.5 * Math.cos(a);
    }

    double centerY(int i, double a) {
        return height[i] * 0.5 * Math.cos(a) + depth[i] * 0.5 * Math.sin(a);
    }

    /**
     * Height of the falling face at horizontal distance PIVOT_DISTANCE - halfDepth from the pivot.
     * Non-positive tilts give infinity, and with half depth 0.3 the face reaches 1.805 once tan a
     * is about 0.554.
     */
    static double faceHeight(double a, double halfDepth) {
        return a <= 0.0 ? Double.POSITIVE_INFINITY : (PIVOT_DISTANCE - halfDepth) / Math.tan(a);
    }

    /**
     * At cot a = 1.805 the formula gives exactly 1, matching the threshold; at 45 degrees it gives
     * about 0.50. The result is clamped to 0.08 through 1.
     */
    static double bodyScale(double a) {
        if (faceHeight(a, PLAYER_HALF_DEPTH) > 1.805) return 1.0;
        double cot = 1.0 / Math.tan(a);
        double expansion = 0.19565217391304346;
        return Math.max(0.08, Math.min(1.0,
                ((1.0 - expansion) * cot - 0.005)
                        / (PLAYER_HEIGHT - expansion * cot)));
    }

    /**
     * Separating-axis test over both edge directions of each rectangle. Gaps down to -1e-7 still
     * count as separated, so touching is not treated as overlap.
     */
    boolean overlaps(int a, double aa, int b, double ab) {
        double sa = Math.sin(aa), ca = Math.cos(aa), sb = Math.sin(ab), cb = Math.cos(ab);
        double dz = centerZ(b, ab) - centerZ(a, aa);
        double dy = centerY(b, ab) - centerY(a, aa);
        return !separated(dz, dy, sa, ca, sa, ca, sb, cb, a, b)
                && !separated(dz, dy, ca, -sa, sa, ca, sb, cb, a, b)
                && !separated(dz, dy, sb, cb, sa, ca, sb, cb, a, b)
                && !separated(dz, dy, cb, -sb, sa, ca, sb, cb, a, b);
    }

    private boolean separated(double dz, double dy,
                              double az, double ay, double sa, double ca, double sb, double cb, int a, int b) {
        double ra = height[a] * 0.5 * Math.abs(sa * az + ca * ay) + depth[a] * 0.5 * Math.abs(ca * az - sa * ay);
        double rb = height[b] * 0.5 * Math.abs(sb * az + cb * ay) + depth[b] * 0.5 * Math.abs(cb * az - sb * ay);
        return Math.abs(dz * az + dy * ay) >= ra + rb - 1E-7;
    }
}
