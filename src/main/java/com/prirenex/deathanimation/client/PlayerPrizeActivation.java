/*
 * Shows a copy of the player's avatar as a HUD overlay that bounces, spins and shakes for 40
 * ticks. start builds the copy and records the level time, and the HUD element added by register
 * calls render every frame, which derives all motion from elapsed ticks plus the partial tick and
 * calls clear once time runs out. The copy lives in static state, so a new start discards the
 * previous one.
 */
package com.prirenex.deathanimation.client;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class PlayerPrizeActivation {
	private static final int DURATION = 40;
	private static DeathAvatar prize;
	private static long started;
	/**
	 * Copies take ids counting up from Integer.MIN_VALUE.
	 */
	private static int nextId = Integer.MIN_VALUE;
	private static float wobbleX;
	private static float wobbleY;
	private PlayerPrizeActivation() {}

	static void start(DeathScene scene) {
		clear();
		prize = new DeathAvatar(scene.level, scene.avatar, nextId++);
		prize.method_36456(180.0F);
		prize.field_6220 = prize.field_6283 = prize.field_6259 = prize.field_6241 = 180.0F;
		prize.syncOldPosition();
		started = scene.level.method_75260();
		var random = ThreadLocalRandom.current();
		wobbleX = random.nextFloat() * 2.0F - 1.0F;
		wobbleY = random.nextFloat() * 2.0F - 1.0F;
	}

	static void register() {
		HudElementRegistry.addLast(class_2960.method_60655("deathanimation", "player_prize_activation"), (graphics, delta) -> render(graphics, delta.method_60637(false)));
	}

	private static void render(class_332 graphics, float partial) {
		if (prize == null) return;
		var minecraft = class_310.method_1551();
		// The copy is dropped if the world or player is gone or the world differs from the copy's.
		if (minecraft.field_1687 == null || minecraft.field_1724 == null || prize.method_73183() != minecraft.field_1687) { clear(); return; }
		float age = (float)(minecraft.field_1687.method_75260() - started) + partial;
		if (age >= DURATION) { clear(); return; }
		// The polynomial is 0 at t = 0 and 1 at t = 1, so angle runs from 0 to π and bounce rises
		// and returns to 0.
		float t = Math.clamp(age / DURATION, 0.0F, 1.0F), angle = (10.25F * t*t*t*t*t - 24.95F * t*t*t*t + 25.5F * t*t*t - 13.8F * t*t + 4.0F * t) * (float)Math.PI;
		float bounce = (float)Math.sin(angle), shake = Math.abs((float)Math.sin(angle * 2.0F));
		int width = minecraft.method_22683().method_4486(), height = minecraft.method_22683().method_4502();
		int xOffset = Math.round(wobbleX * width * 0.12F * shake), yOffset = Math.round(wobbleY * height * 0.12F * shake);
		// Fades in over 3 ticks and out over the last 4; scale peaks at 0.235 of the smaller
		// screen side.
		float fade = Math.min(1.0F, age / 3.0F) * Math.min(1.0F, (DURATION - age) / 4.0F), scale = Math.min(width, height) * (0.075F + 0.16F * bounce) * fade;
		if (scale < 0.1F) return;
		float anticipation = (float)Math.toRadians(6.0 * Math.cos(t * 8.0F));
		// Flipped by π about Z, then spun up to 900 degrees, 2.5 turns, about Y at the top of the
		// bounce.
		var rotation = new Quaternionf().rotationZ((float)Math.PI).rotateY((float)Math.toRadians(900.0F * Math.abs(bounce))).rotateX(anticipation).rotateZ(anticipation);
		// Shift the model so it spins around a point 0.9 blocks above its feet
		var origin = rotation.transform(new Vector3f(0.0F, 0.9F, 0.0F)).negate();
		var renderer = minecraft.method_1561().method_3953(prize);
		var state = renderer.method_62425(prize, 1.0F);
		state.field_61820 = 15728880;
		state.field_61822 = 0.0F; state.field_61823.clear(); state.field_53337 = null;
		graphics.method_70856(state, scale, origin, rotation, new Quaternionf(), xOffset, yOffset, width + xOffset, height + yOffset);
	}

	static void clear() {
		if (prize != null) prize.method_31472();
		prize = null;
	}
}
