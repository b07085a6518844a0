/*
 * Central timing helpers for death scenes. ticks gives each animation's length in ticks. phase,
 * smooth and easeOut turn a progress value into 0–1 curves. track builds a keyframed value from
 * those curves.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

/** Shared death-animation pacing for the whole scene and every prop/effect inside it. */
@Environment(EnvType.CLIENT)
public final class AnimationTimeline {
	private AnimationTimeline() {
	}

	/**
	 * Order matters here. The two PILOT entries are checked first, so their fixed lengths win over
	 * any catalog recipe. Catalog recipes come next. Only animations found in neither place use
	 * the switch, and anything not listed there gets 80.
	 */
	public static int ticks(DeathAnimationConfig.Animation animation) {
		if (animation == DeathAnimationConfig.Animation.PILOT_NESTED_DOLLS) {
			return 400;
		}
		if (animation == DeathAnimationConfig.Animation.PILOT_CALENDAR) {
			return 320;
		}
		if (AnimationCatalog.contains(animation)) return AnimationCatalog.recipe(animation).ticks();
		return switch (animation) {
			case NONE -> 20;
			case RAGDOLL -> 18;
			case PHYSICS_RAGDOLL, MOMENTUM_RAGDOLL -> 100;
			case GRAVE -> 32;
			case HEAVEN, GHOST -> 68;
			case BURN -> 68;
			case EXPLOSION -> 48;
			case GORY_EXPLOSION -> 46;
			case LIGHTNING -> 32;
			case FREEZE -> 50;
			case OPPONENT -> 44;
			case GOLD -> 140;
			case ANVIL -> 40;
			case AIR -> 64;
			case VOID, ENDER -> 48;
			case TOTEM -> 56;
			case DUST -> 52;
			default -> 80;
		};
	}

	/**
	 * Maps progress linearly onto 0 at start and 1 at end, then clamps the result. For example,
	 * progress 0.5 with start 0.4 and end 0.6 gives 0.5, and any progress past 0.6 stays at 1.
	 */
	public static float phase(float progress, float start, float end) {
		return class_3532.method_15363((progress - start) / (end - start), 0.0F, 1.0F);
	}

	/**
	 * Cubic ease-in-out 3t² − 2t³, flat at both ends. At 0.5 it returns 0.5; at 0.25 it returns
	 * 0.15625.
	 */
	public static float smooth(float t) {
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Cubic ease-out: fast at first, slowing toward 1. At t = 0.5 it returns 0.875.
	 */
	public static float easeOut(float t) {
		return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
	}

	/** Keyframe curve over time/value pairs, smoothly interpolated between neighbouring keys. */
	public static float track(float time, float... keys) {
		// Keys are laid out as time0, value0, time1, value1 and so on, with times in ascending
		// order. At least two pairs are required.
		if (keys.length < 4 || keys.length % 2 != 0) {
			throw new IllegalArgumentException("Time/value pairs required");
		}
		// Before the first key the first value holds. After the last key the loop finds nothing
		// and the last value holds.
		if (time <= keys[0]) return keys[1];
		for (int i = 2; i < keys.length; i += 2) {
			if (time <= keys[i]) {
				// Uses the first key whose time is at or after the given time, and smooth-steps
				// from the previous pair's value. For example, track(0.5, 0, 0, 1, 10) gives phase
				// 0.5, smooth 0.5, and a value of 5.
				return class_3532.method_16439(smooth(phase(time, keys[i - 2], keys[i])), keys[i - 1], keys[i + 1]);
			}
		}
		return keys[keys.length - 1];
	}
}
