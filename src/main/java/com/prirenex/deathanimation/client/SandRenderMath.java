package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Fade and face culling of the drawn sand grains. */
@Environment(EnvType.CLIENT)
final class SandRenderMath {
	// Grains stay opaque for 100 ticks after landing, fade over 20 and are pruned at 120.
	private static final double HOLD = 100, FADE = 20;

	private SandRenderMath() {
	}

	/** Alpha of a grain; 255 while airborne ({@code landedTick < 0}) or before the fade begins. */
	static int alpha(double now, double landedTick) {
		if (landedTick < 0 || now <= landedTick + HOLD) return 255;
		return (int) Math.clamp(Math.round(255 * (1 - (now - landedTick - HOLD) / FADE)), 0, 255);
	}

	/** Bit f is set when face f (axis f / 2, even f the negative side) faces the camera. */
	static int visibleFaces(double camX, double camY, double camZ, float x, float y, float z, float hx, float hy, float hz) {
		int mask = 0;
		if (camX < x - hx) mask |= 1;
		if (camX > x + hx) mask |= 1 << 1;
		if (camY < y - hy) mask |= 1 << 2;
		if (camY > y + hy) mask |= 1 << 3;
		if (camZ < z - hz) mask |= 1 << 4;
		if (camZ > z + hz) mask |= 1 << 5;
		return mask;
	}
}
