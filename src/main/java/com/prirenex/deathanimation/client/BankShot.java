/*
 * Scripts a billiards death in table-local coordinates. Between progress 0.08 and 0.31 the body
 * shrinks and curls while moving onto START. The cue then strikes the white ball at CUE_CONTACT,
 * and the white hits the nine at BALL_CONTACT. The nine runs START → BANK → POCKET at constant
 * speed along the path length and sinks after POCKET_ENTRY. root and effects rotate table-local
 * points by sceneFacing before adding the scene position, and effects marks each contact in
 * scene.sounded and scene.emitted so it fires once.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bank shot: the cue drives the white ball into the nine, which banks off one cushion into a
 * corner pocket. All coordinates are table-local.
 */
@Environment(EnvType.CLIENT)
final class BankShot {
	/** Progress at each contact; these also time the contact sounds. */
	static final float CUE_CONTACT = 0.35F;
	/**
	 * These contact times order the shot: cue hit, ball hit, then pocket entry, with BANK_CONTACT
	 * falling between the last two.
	 */
	static final float BALL_CONTACT = 0.43F;
	static final float POCKET_ENTRY = 0.90F;

	/**
	 * Ball radius, used for rolling angles (distance / R) and for the white ball's stopping gap.
	 */
	private static final float R = 0.075F;
	private static final Vector3f START = new Vector3f(-0.300F, 0F, 0F);
	private static final Vector3f POCKET = new Vector3f(1.820F, 0F, 0.920F);
	/** Cushion line the shot banks off. */
	private static final float BANK_Z = -0.825F;
	/**
	 * Mirror construction: reflecting the pocket across z = −0.825 gives z = −2.57, and the
	 * straight line from START crosses the cushion at fraction 0.825 / 2.57 ≈ 0.321. That puts
	 * BANK at about (0.381, 0, −0.825), with equal angles in and out.
	 */
	private static final Vector3f BANK = new Vector3f(
			START.x + (POCKET.x - START.x) * BANK_Z / (2F * BANK_Z - POCKET.z), 0F, BANK_Z);
	private static final Vector3f IN = new Vector3f(BANK).sub(START).normalize();
	private static final Vector3f OUT = new Vector3f(POCKET).sub(BANK).normalize();
	/**
	 * FIRST ≈ 1.069 and SECOND ≈ 2.262 (about 3.33 in total).
	 */
	private static final float FIRST = START.distance(BANK);
	private static final float SECOND = BANK.distance(POCKET);
	/**
	 * Works out to about 0.43 + 0.47 × 0.321 ≈ 0.581.
	 */
	static final float BANK_CONTACT = BALL_CONTACT + (POCKET_ENTRY - BALL_CONTACT)
			* FIRST / (FIRST + SECOND /* same horizontal speed on both legs */);
	/**
	 * The white ball starts this far behind START, against the direction of travel.
	 */
	private static final float WHITE_START = 0.72F;

	private BankShot() {
	}

	/** Nothing to spawn. */
	static void spawn(DeathScene scene, Consumer<class_1297> add) {
	}

	/** Nothing to animate. */
	static void animate(DeathScene scene) {
	}

	/** Shrinks the body and moves it toward the shot's starting spot on the table. */
	static DeathScene.Root root(DeathScene scene) {
		float progress = scene.progress();
		// The shrink, the lift and the move all use the same 0.08–0.31 curve s. By its end the
		// scale is 0.06 and y is 0.95 + 0.075 − 0.054 = 0.971.
		float shrink = 1F - 0.94F * AnimationTimeline.smooth(
				AnimationTimeline.phase(progress, 0.08F, 0.31F));
		float y = 0.95F + (R - 0.90F * shrink) * AnimationTimeline.smooth(
				AnimationTimeline.phase(progress, 0.08F, 0.31F));
		Vector3f offset = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing))
				.transform(new Vector3f(START).mul(AnimationTimeline.smooth(
						AnimationTimeline.phase(progress, 0.08F, 0.31F))));
		// In GUI scenes height is taken from the root; otherwise floorY − y is added so y is
		// measured from the floor.
		return new DeathScene.Root(offset.x, (scene.gui ? 0F : (float) (scene.floorY - scene.y)) + y,
				offset.z, 0F, scene.sceneFacing, 0F, shrink, shrink, shrink);
	}

	/** Curls the body up while it shrinks. */
	static DeathBodyRig.Motion pose(DeathScene scene, int part) {
		// Each part's pitch, and the arms' outward roll, scale with the same curl so the whole
		// body folds together.
		float curl = AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), 0.08F, 0.31F));
		float pitch = switch (part) {
			case 0 -> 30F; // head
			case 2, 3 -> -100F; // arms
			case 4, 5 -> -95F; // legs
			default -> 20F; // body
		};
		float roll = part == 2 ? -18F : part == 3 ? 18F : 0F;
		return new DeathBodyRig.Motion(false, 0F, 0F, 0F, (float) Math.toRadians(pitch * curl),
				0F, (float) Math.toRadians(roll * curl));
	}

	static Vector3f shotPosition(float progress) {
		// Distance along both legs grows linearly from BALL_CONTACT to POCKET_ENTRY. Around
		// progress 0.581 it equals FIRST, which is the moment the ball reaches BANK.
		float distance = Math.clamp((progress - BALL_CONTACT)
				/ (POCKET_ENTRY - BALL_CONTACT), 0F, 1F) * (FIRST + SECOND);
		Vector3f pos = distance <= FIRST ? new Vector3f(IN).mul(distance).add(START)
				: new Vector3f(OUT).mul(distance - FIRST).add(BANK);
		// After POCKET_ENTRY the ball falls with the square of phase, reaching 1.025 − 0.65 =
		// 0.375 at progress 0.985.
		float drop = AnimationTimeline.phase(progress, POCKET_ENTRY, 0.985F);
		pos.y = 1.025F - 0.65F * drop * drop;
		return pos;
	}

	/** Rolling rotation about the horizontal axis perpendicular to travel. */
	private static Quaternionf roll(Vector3f direction, float distance) {
		// The angle is arc length over radius, so 0.15 of travel gives 2 radians. The axis (z, 0,
		// −x) is horizontal and perpendicular to travel.
		return new Quaternionf().rotationAxis(distance / R, direction.z, 0F, -direction.x);
	}

	private static Quaternionf shotRotation(float progress) {
		float distance = Math.clamp((progress - BALL_CONTACT)
				/ (POCKET_ENTRY - BALL_CONTACT), 0F, 1F) * (FIRST + SECOND);
		Quaternionf leg = roll(IN, Math.min(distance, FIRST));
		// On the second leg, the bank leg's roll is applied on top of the full first-leg roll, so
		// the spin continues from where the bank left it.
		return distance <= FIRST ? leg : roll(OUT, distance - FIRST).mul(leg);
	}

	static List<BilliardsTableModel.Ball> balls(float progress) {
		List<BilliardsTableModel.Ball> balls = new ArrayList<>(16);
		// Fourteen-ball rack; the nine is added separately as the shot ball.
		int[] rack = {1, 10, 2, 3, 8, 11, 4, 12, 5, 13, 6, 14, 7, 15};
		int number = 0;
		// A five-column triangle has 15 slots for 14 numbers, so the number < rack.length test
		// leaves the last column one ball short.
		for (int column = 0; column < 5; column++) {
			for (int lane = 0; lane <= column && number < rack.length; lane++) {
				float x = -0.80F - column * 0.134F;
				float z = -0.15F + (lane - column * 0.5F) * 0.154F;
				balls.add(new BilliardsTableModel.Ball(rack[number++],
						new Vector3f(x, 1.025F, z), new Quaternionf().rotateX(0.5F).rotateY(0.35F)));
			}
		}

		// The white ball stops one ball diameter short of the nine's start.
		float cue = AnimationTimeline.phase(progress, CUE_CONTACT, BALL_CONTACT) * (WHITE_START - 2F * R);
		Vector3f cueBall = new Vector3f(IN).mul(-WHITE_START + cue).add(START);
		cueBall.y = 1.025F;
		balls.add(new BilliardsTableModel.Ball(0, cueBall, roll(IN, cue)));
		// The nine appears from progress 0.3 and vanishes once its drop ends at 0.985.
		if (progress >= 0.3F && progress < 0.985F) {
			balls.add(new BilliardsTableModel.Ball(9, shotPosition(progress), shotRotation(progress)));
		}
		return balls;
	}

	/** A tapered cue built from four rod segments: tip, ferrule, shaft and butt. */
	static BilliardsTableModel.Mesh cueMesh(float progress) {
		// The cue is visible only from progress 0.22 until 0.405.
		if (progress < 0.22F || progress >= CUE_CONTACT + 0.055F) return null;

		float draw = AnimationTimeline.smooth(AnimationTimeline.phase(progress, 0.22F, 0.29F));
		float strike = AnimationTimeline.smooth(AnimationTimeline.phase(progress, 0.29F, CUE_CONTACT));
		// Tip distance behind START: 0.915 at rest, drawn back to 1.035 by 0.29, then driven
		// forward to 0.795 at CUE_CONTACT. That is exactly R behind the white ball's 0.72, so the
		// tip meets the ball's surface.
		float distance = 0.915F + 0.12F * draw - 0.24F * strike;
		Vector3f tip = new Vector3f(IN).mul(-distance).add(START);
		tip.y = 1.025F;
		Vector3f ferrule = new Vector3f(tip).sub(new Vector3f(IN).mul(0.045F)).add(0F, 0.006F, 0F);
		// The butt end is lifted 0.4, so the cue slopes up and away from the ball.
		Vector3f back = new Vector3f(tip).sub(new Vector3f(IN).mul(1.12F)).add(0F, 0.4F, 0F);
		Vector3f wrap = new Vector3f(tip).lerp(back, 0.76F);

		BilliardsTableModel.Mesh mesh = new BilliardsTableModel.Mesh();
		mesh.rod(tip, ferrule, 0.0100F, 0.0110F, 3); // pool cue tip
		mesh.rod(ferrule, new Vector3f(tip).lerp(back, 0.09F), 0.0110F, 0.0120F, 6);
		mesh.rod(new Vector3f(tip).lerp(back, 0.09F), wrap, 0.0120F, 0.0180F, 1);
		mesh.rod(wrap, back, 0.0180F, 0.0220F, 0); // butt
		return mesh;
	}

	static void effects(DeathScene scene) {
		float p = scene.progress();
		// The last contact fires at 0.925, slightly after the ball starts dropping.
		float[] contacts = {CUE_CONTACT, BALL_CONTACT, BANK_CONTACT, POCKET_ENTRY + 0.025F};
		for (int i = 0; i < contacts.length; i++) {
			int bit = 1 << i;
			// A progress jump past several contacts fires all of them in one call. Each bit is set
			// even when sounds are off, so a contact is never retried.
			if (p < contacts[i] || (scene.sounded & bit) != 0) continue;
			scene.sounded |= bit;
			scene.emitted |= bit;
			// Contact 0 is at the white ball's start, 1 at START (the nine), 2 at the cushion and
			// 3 at the pocket.
			Vector3f local = i == 0 ? new Vector3f(IN).mul(-WHITE_START).add(START) : i == 1 ? new Vector3f(START)
					: i == 2 ? new Vector3f(BANK) : new Vector3f(POCKET);
			local.y = 1.025F;
			new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(local);
			if (DeathAnimationConfig.INSTANCE.sounds) {
				// The pocket uses its own sound. Pitch is 0.85 at the bank, 0.65 at the pocket and
				// 1.25 otherwise, and volume is quieter in the GUI.
				scene.level.method_8486(scene.x + local.x, scene.floorY + local.y, scene.z + local.z,
						i == 3 ? class_3417.field_15226 : class_3417.field_15204.comp_349(),
						class_3419.field_15248, scene.gui ? 0.12F : 0.48F, i == 2 ? 0.85F : i == 3 ? 0.65F : 1.25F, false);
			}
			// A particle is added only at the bank contact, only outside the GUI, and only when
			// visual effects are enabled.
			if (i == 2 && !scene.gui && DeathAnimationConfig.INSTANCE.visualEffects) {
				EffectParticles.add(scene, class_2398.field_11205,
						scene.x + local.x, scene.floorY + local.y, scene.z + local.z, 0D, 0.015D, 0D);
			}
		}
	}
}
