/*
 * Limits particles spawned by death effects. Each request must be near the camera and fit a
 * per-tick budget of 2048 particles overall and 256 per 8-block cell. Counters reset when the
 * client world instance or its method_75260 value changes, and clear resets them explicitly.
 */
package com.prirenex.deathanimation.client;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2394;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_703;

@Environment(EnvType.CLIENT)
final class EffectParticles {
    private static final int GLOBAL_LIMIT = 2048;
    private static final int CELL_LIMIT = 256;
    private static final Long2IntOpenHashMap CELLS = new Long2IntOpenHashMap();
    private static class_638 level;
    private static long tick = Long.MIN_VALUE;
    private static int emitted;

    private EffectParticles() {
    }

    /**
     * The radius is the option value times 16, clamped to 48 through 128 (12 gives 128, 2 gives
     * 48). It is compared squared against the camera distance.
     */
    static boolean near(double x, double y, double z) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return false;
        double distance = Math.min(128, Math.max(48, client.field_1690.method_38521() * 16));
        return client.field_1773.method_19418().method_71156().method_1028(x, y, z) <= distance * distance;
    }

    private static boolean reserve(double x, double y, double z) {
        var current = class_310.method_1551().field_1687;
        if (current == null || !near(x, y, z)) return false;
        if (level != current || tick != current.method_75260()) {
            level = current;
            tick = current.method_75260();
            emitted = 0;
            CELLS.clear();
        }
        if (emitted >= GLOBAL_LIMIT) return false;
        // 8-block cell coordinates packed into one key, 21 bits per axis.
        long key = ((long) Math.floor(x / 8.0) & 0x1fffffL) << 42
                | ((long) Math.floor(y / 8.0) & 0x1fffffL) << 21
                | ((long) Math.floor(z / 8.0) & 0x1fffffL);
        // A missing key reads as 0, so a new cell starts its count at zero.
        int count = CELLS.get(key);
        if (count >= CELL_LIMIT) return false;
        CELLS.put(key, count + 1);
        emitted++;
        return true;
    }

    /**
     * Returns null when the budget refuses the particle, so callers must check for it. Unlike add,
     * it does not skip GUI scenes.
     */
    static class_703 create(class_2394 type, double x, double y, double z,
                            double vx, double vy, double vz) {
        return reserve(x, y, z) ? class_310.method_1551().field_1713.method_3056(type, x, y, z, vx, vy, vz) : null;
    }

    static void add(DeathScene scene, class_2394 type, double x, double y, double z,
                    double vx, double vy, double vz) {
        // The cheaper checks come first and reserve runs last, so GUI scenes and scenes from
        // another world use no budget.
        if (scene.gui || class_310.method_1551().field_1687 != scene.level || !reserve(x, y, z)) return;
        scene.level.method_8406(type, x, y, z, vx, vy, vz);
    }

    static void clear() {
        level = null;
        tick = Long.MIN_VALUE;
        emitted = 0;
        CELLS.clear();
    }
}
