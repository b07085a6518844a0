/*
 * Poses the ban-hammer prop and pushes the ragdoll when it lands. At class load, gravitySwing
 * bisects a pendulum gravity so the baked angle table ends exactly at CONTACT_ANGLE. swingPose
 * samples that table between SWING_START and IMPACT. It rotates the hammer about a fixed pivot
 * placed above the avatar's crown, which contactHeight measures once and caches on the scene. The
 * hammer then shrinks away between progress 0.76 and 0.81. strike gives six ragdoll parts a shared
 * mass-weighted push, plus a strike on part 0 whose strength grows with the baked final angular
 * speed.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_572;
import net.minecraft.class_922;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ban hammer swing driven by a pre-simulated gravity pendulum: the baked path reaches a quarter
 * turn exactly at impact, and its final angular speed feeds the strike on the ragdoll.
 */
@Environment(EnvType.CLIENT)
final class BanHammer {
	/** Progress at which the hammer lands. */
	static final float IMPACT = 0.64F;
	/**
	 * Size factor applied both to the hammer model and to the face and pivot offsets.
	 */
	private static final float SCALE = 0.82F;
	private static final float SWING_START = 0.06F;

	/**
	 * Hammer-face offsets, in model units, used to place the pivot relative to the contact height
	 * and to set the strike direction.
	 */
	private static final float FACE_X = -0.9375F;
	private static final float FACE_Y = 2.240625F;

	/** Pivot offset along the hammer's local Y axis. */
	private static final float PIVOT_LOCAL_Y = -0.34375F;

	/** Swing angle reached at impact. */
	private static final float CONTACT_ANGLE = 1.5707964F;

	/**
	 * The table holds SWING_SAMPLES + 1 angles, from index 0 (angle 0) to index 240 (contact).
	 */
	private static final int SWING_SAMPLES = 240;
	/** Initial angular speed, so the swing leaves its resting angle. */
	private static final float START_ANGULAR_SPEED = 0.05F;

	private static final float[] GRAVITY_SWING = gravitySwing();

	private BanHammer() {
	}

	static DeathScene.Root swingPose(DeathScene scene, float progress) {
		// Normalizes the swing window. Progress 0.06 gives 0, 0.35 gives 0.5, and 0.64 or later
		// gives 1.
		float t = class_3532.method_15363((progress - SWING_START) / (IMPACT - SWING_START), 0F, 1F);
		float radians = gravityAngle(t);

		float pivotX = (FACE_Y - PIVOT_LOCAL_Y) * SCALE;
		float pivotY = contactHeight(scene) - FACE_X * SCALE;
		// Rotates the pivot offset (0, PIVOT_LOCAL_Y) by the swing angle. At 0 radians this is (0,
		// −0.34375); at a quarter turn it is (0.34375, about 0).
		float localX = -PIVOT_LOCAL_Y * (float) Math.sin(radians);
		float localY = PIVOT_LOCAL_Y * (float) Math.cos(radians);
		// Stays at 1 until progress 0.76 and falls to 0 by 0.81; at 0.785 it is 0.5.
		float fade = 1F - class_3532.method_15363((progress - 0.76F) / (0.81F - 0.76F), 0F, 1F);
		// The scale is kept above zero even when the hammer is fully faded.
		float scale = Math.max(0.0001F, SCALE * fade);

		// Subtracting the rotated, scaled offset keeps the model's pivot point fixed at (pivotX,
		// pivotY) while the hammer turns.
		float x = pivotX - localX * scale;
		float y = pivotY - localY * scale;
		return new DeathScene.Root(x, y, 0F, 0F, 0F, (float) Math.toDegrees(radians), scale, scale, scale);
	}

	private static float contactHeight(DeathScene scene) {
		// A finite cached value means the crown was already measured for this scene.
		if (Float.isFinite(scene.banHammerCrown)) return scene.banHammerCrown;

		// Measure the top of the avatar's head model; cached on the scene once computed.
		float crown = 1.9052343F;
		class_310 client = class_310.method_1551();
		if (client.method_1561().method_3953(scene.avatar) instanceof class_922<?, ?, ?> renderer
				&& renderer.method_4038() instanceof class_572<?> model) {
			DeathBodyRig.Geometry head = DeathBodyRig.geometry(model.field_3398);
			float top = Float.POSITIVE_INFINITY;
			// Model Y grows downward, so the smallest vertex Y, shifted by the head's center and
			// pivot, is the top of the head. It is then converted into a height above the feet.
			for (Vector3f point : head.vertices()) {
				top = Math.min(top, point.y + head.center().y
						+ model.field_3398.method_41921().comp_2998() / 16F);
			}
			if (Float.isFinite(top)) crown = (1.501F - top) * 0.9375F;
		}
		// When this equipment slot is not empty, the contact height is raised to at least
		// 1.9345312.
		if (!scene.avatar.method_6118(class_1304.field_6169).method_7960()) {
			crown = Math.max(crown, 1.9345312F);
		}
		scene.banHammerCrown = crown;
		return crown;
	}

	static class_243 contactPoint(DeathScene scene) {
		return new class_243(scene.x, scene.floorY + contactHeight(scene), scene.z);
	}

	private static float gravityAngle(float t) {
		// Linear lookup between neighbouring samples. The min keeps index + 1 within the table, so
		// t = 1 gives index 239 with fraction 1, which is GRAVITY_SWING[240], the contact angle.
		float sample = t * SWING_SAMPLES;
		int index = Math.min(SWING_SAMPLES - 1, (int) sample);
		return class_3532.method_16439(sample - index, GRAVITY_SWING[index], GRAVITY_SWING[index + 1]);
	}

	private static float impactAngularSpeed() {
		// Baked time runs 0 to 1, so the last sample step times SWING_SAMPLES is the angular speed
		// per unit of swing. Dividing by the swing length in seconds gives radians per second. For
		// example, a 100-tick recipe gives 0.58 × 100 / 20 = 2.9 seconds.
		float durationSeconds = (IMPACT - SWING_START) * AnimationCatalog.recipe(
				DeathAnimationConfig.Animation.BAN_HAMMER).ticks() / 20F;
		return (GRAVITY_SWING[SWING_SAMPLES] - GRAVITY_SWING[SWING_SAMPLES - 1])
				* SWING_SAMPLES / durationSeconds;
	}

	private static float[] gravitySwing() {
		// 48 bisection steps over gravity 0 to 100. A larger gravity gives a larger final angle,
		// so the interval closes on the gravity whose last sample equals CONTACT_ANGLE.
		double low = 0D, high = 100D;
		for (int i = 0; i < 48; i++) {
			double mid = (low + high) * 0.5D;
			if (simulateGravity(mid)[SWING_SAMPLES] < CONTACT_ANGLE) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return simulateGravity((low + high) * 0.5D);
	}

	private static float[] simulateGravity(double gravity) {
		float[] angles = new float[SWING_SAMPLES + 1];
		double dt = 1D / SWING_SAMPLES;
		double angle = 0D;
		// sin(0) is 0, so without this starting speed the pendulum would stay at angle 0 forever.
		double speed = START_ANGULAR_SPEED;
		for (int i = 1; i <= SWING_SAMPLES; i++) {
			// Speed is updated before angle at each step. angles[0] stays 0.
			speed += gravity * Math.sin(angle) * dt;
			angle += speed * dt;
			angles[i] = (float) angle;
		}
		return angles;
	}

	static void strike(DeathScene scene, JointedRagdoll ragdoll) {
		Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
		// Pivot-to-face vector in the swing plane. Turning it by 90° gives the face's direction of
		// travel at impact, which is then rotated to the scene's facing.
		Vector3f radius = new Vector3f(-(FACE_Y - PIVOT_LOCAL_Y) * SCALE, FACE_X * SCALE, 0F);
		Vector3f direction = new Vector3f(-radius.y, radius.x, 0F).normalize();
		Vector3f velocity = facing.transform(new Vector3f(direction).mul(0.2F));
		// Each part receives the same 0.2 velocity scaled by its mass, applied with a zero offset.
		float[] masses = {5F, 30F, 4F, 4F, 9F, 9F};
		for (int i = 0; i < masses.length; i++) {
			ragdoll.impulse(i, new class_243(velocity.x, velocity.y, velocity.z).method_1021(masses[i]),
					class_243.field_1353);
		}
		// Ranges from 10 to 14. For example, an impact speed of 3 radians per second gives 11.5.
		float strength = 10F + Math.min(4F, impactAngularSpeed() * 0.5F);
		Vector3f hit = facing.transform(new Vector3f(direction).mul(strength));
		Vector3f offset = facing.transform(new Vector3f(0F, 0.12F, -0.04F));
		// Unlike the shared push, this extra strike on part 0 is applied at a small offset rotated
		// to the scene's facing.
		ragdoll.impulse(0, new class_243(hit.x, hit.y, hit.z), new class_243(offset.x, offset.y, offset.z));
	}
}
