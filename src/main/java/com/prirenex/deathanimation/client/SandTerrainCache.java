package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_638;

/** Moves a sand grain against the level's block collision shapes, caching the shapes per block. */
@Environment(EnvType.CLIENT)
final class SandTerrainCache {
	private static final double EPSILON = 1.0E-7;
	private final Long2ObjectOpenHashMap<List<class_238>> shapes = new Long2ObjectOpenHashMap<>();
	private final List<class_238> nearby = new ArrayList<>();
	private class_638 level;
	private long time = Long.MIN_VALUE;
	private boolean stepStarted = true;

	/** Marks a new physics substep: the cache is checked against the level once per step. */
	void beginStep() {
		stepStarted = true;
	}

	/** The part of {@code motion} the box can travel before it meets a block, Y first as vanilla does. */
	class_243 move(class_638 level, class_238 box, class_243 motion) {
		if (motion.method_1027() == 0) return motion;
		if (stepStarted || level != this.level) {
			stepStarted = false;
			if (level != this.level || level.method_75260() != time) {
				shapes.clear();
				this.level = level;
				time = level.method_75260();
			}
		}
		collect(level, box.method_1012(motion.field_1352, motion.field_1351, motion.field_1350));
		double dy = offset(box, motion.field_1351, 1);
		box = new class_238(box.field_1323, box.field_1322 + dy, box.field_1321, box.field_1320, box.field_1325 + dy, box.field_1324);
		boolean xFirst = Math.abs(motion.field_1352) >= Math.abs(motion.field_1350);
		double dx = 0, dz = 0;
		if (xFirst) {
			dx = offset(box, motion.field_1352, 0);
			box = new class_238(box.field_1323 + dx, box.field_1322, box.field_1321, box.field_1320 + dx, box.field_1325, box.field_1324);
		}
		dz = offset(box, motion.field_1350, 2);
		if (!xFirst) {
			box = new class_238(box.field_1323, box.field_1322, box.field_1321 + dz, box.field_1320, box.field_1325, box.field_1324 + dz);
			dx = offset(box, motion.field_1352, 0);
		}
		return new class_243(dx, dy, dz);
	}

	private void collect(class_638 level, class_238 area) {
		nearby.clear();
		int x0 = (int) Math.floor(area.field_1323 - EPSILON), x1 = (int) Math.floor(area.field_1320 + EPSILON);
		int y0 = (int) Math.floor(area.field_1322 - EPSILON) - 1, y1 = (int) Math.floor(area.field_1325 + EPSILON);
		int z0 = (int) Math.floor(area.field_1321 - EPSILON), z1 = (int) Math.floor(area.field_1324 + EPSILON);
		for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
			long key = ((long) x & 0x3ffffffL) << 38 | ((long) z & 0x3ffffffL) << 12 | ((long) y & 0xfffL);
			List<class_238> boxes = shapes.get(key);
			if (boxes == null) {
				class_2338 pos = new class_2338(x, y, z);
				boxes = new ArrayList<>();
				for (class_238 local : level.method_8320(pos).method_26220(level, pos).method_1090()) {
					boxes.add(new class_238(local.field_1323 + x, local.field_1322 + y, local.field_1321 + z,
							local.field_1320 + x, local.field_1325 + y, local.field_1324 + z));
				}
				shapes.put(key, boxes);
			}
			nearby.addAll(boxes);
		}
	}

	/**
	 * Clamps a move along one axis (0 x, 1 y, 2 z) by the collected boxes the moving box overlaps across it.
	 * A block ahead of the box's centre stops it at its face, and pushes out a box that already dips into it
	 * (a grain spawned a hair inside the floor rests on it instead of falling through).
	 */
	private double offset(class_238 box, double move, int axis) {
		if (Math.abs(move) < EPSILON) return 0;
		double center = (min(box, axis) + max(box, axis)) / 2;
		for (class_238 block : nearby) {
			if (!overlaps(box, block, (axis + 1) % 3) || !overlaps(box, block, (axis + 2) % 3)) continue;
			if (move > 0 && min(block, axis) >= center) {
				move = Math.min(move, min(block, axis) - max(box, axis));
			} else if (move < 0 && max(block, axis) <= center) {
				move = Math.max(move, max(block, axis) - min(box, axis));
			}
		}
		return move;
	}

	private static boolean overlaps(class_238 a, class_238 b, int axis) {
		return max(a, axis) - EPSILON > min(b, axis) && min(a, axis) + EPSILON < max(b, axis);
	}

	private static double min(class_238 box, int axis) {
		return axis == 0 ? box.field_1323 : axis == 1 ? box.field_1322 : box.field_1321;
	}

	private static double max(class_238 box, int axis) {
		return axis == 0 ? box.field_1320 : axis == 1 ? box.field_1325 : box.field_1324;
	}

	void discard() {
		shapes.clear();
		nearby.clear();
		level = null;
		time = Long.MIN_VALUE;
	}
}
