package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_5603;
import net.minecraft.class_591;
import net.minecraft.class_630;

/** Resets the player's skin layers to their default pose and state-driven visibility, restoring the previous model state afterward. */
@Environment(EnvType.CLIENT)
public final class PlayerSkinLayers {
	private PlayerSkinLayers() {}

	/**
	 * The snapshot is built before any change, so restore brings back the earlier poses and
	 * visibility. Layers and state flags are paired by index.
	 */
	static Snapshot prepare(class_591 model, class_10055 state) {
		var layers = new class_630[]{model.field_3394, model.field_3483, model.field_3484, model.field_3486, model.field_3482, model.field_3479};
		var visible = new boolean[]{state.field_53543, state.field_53544, state.field_53530, state.field_53531, state.field_53545, state.field_53546};
		var snapshot = new Snapshot(layers);
		for (int i = 0; i < layers.length; i++) {
			layers[i].method_32085(layers[i].method_41921());
			layers[i].field_3665 = visible[i];
		}
		return snapshot;
	}

	@Environment(EnvType.CLIENT)
	static final class Snapshot {
		final class_630[] layers;
		/**
		 * Sized 6 to match the six layers that prepare passes in.
		 */
		final class_5603[] poses = new class_5603[6];
		final boolean[] visible = new boolean[6];

		Snapshot(class_630[] layers) {
			this.layers = layers;
			for (int i = 0; i < layers.length; i++) {
				poses[i] = layers[i].method_32084();
				visible[i] = layers[i].field_3665;
			}
		}

		void restore() {
			for (int i = 0; i < layers.length; i++) {
				layers[i].method_32085(poses[i]);
				layers[i].field_3665 = visible[i];
			}
		}
	}

	/** Returns whether every child along the path is visible and the last part is not hidden. */
	static boolean visibleChildPath(class_630 root, String path) {
		var current = root;
		// An empty path, or empty segments from doubled slashes, leave current unchanged. A
		// missing child returns false.
		if (!path.isEmpty()) for (var name : path.split("/")) {
			if (name.isEmpty()) continue;
			if (!current.method_41919(name)) return false;
			current = current.method_32086(name);
			if (!current.field_3665) return false;
		}
		return !current.field_38456;
	}

	/** Packs the visible and hidden flags of all descendant parts into a bit mask. */
	static long visibilityKey(class_630 root) {
		// The root's hidden flag sits in the sign bit. Each descendant takes two bits in traversal
		// order; for example, a first child that is both visible and hidden sets bits 0 and 1,
		// giving 3.
		long key = root.field_38456 ? Long.MIN_VALUE : 0L;
		int bit = 0;
		for (var part : root.method_32088()) {
			if (part == root) continue;
			if (part.field_3665) key |= 1L << bit;
			if (part.field_38456) key |= 1L << (bit + 1);
			bit += 2;
		}
		return key;
	}
}
