/*
 * Simulates one rigid piece of a body after death as a scaled, rotated box that falls, lands,
 * rebounds at most once, slides to a stop and then sleeps. tick splits each frame's delta into
 * substeps of step, which applies gravity and spin, snaps the piece onto nearby ground, moves it
 * through the level's collision (or clamps it to a fixed floor when keyed) and damps its motion on
 * contact. collidePlayers and collidePair push overlapping boxes apart using the separating-axis
 * test in contact, and correct moves a piece by a capped amount without touching its velocity.
 * Rotation is kept as Euler angles relative to a base of yaw plus a half turn, and worldRotation,
 * turn and the setter convert through that base.
 */
package com.prirenex.deathanimation.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_638;
import net.minecraft.class_742;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class BodyFragment {
	/**
	 * previous and previousRotation hold the pose from the start of the current tick; sleep resets
	 * them to the current pose.
	 */
	public class_243 position, previous, velocity;
	public final Vector3f rotation = new Vector3f(), previousRotation = new Vector3f();
	final Vector3f spin;
	private final Vector3f restingRotation;
	private final DeathBodyRig.Geometry geometry;
	private final float yaw, scale;
	/**
	 * Largest absolute local vertex coordinate per axis times scale, used as the box half sizes in
	 * contact.
	 */
	private final Vector3f halfExtents = new Vector3f();
	/**
	 * stillTicks counts consecutive slow resting substeps; bounces counts landings, and only the
	 * first can rebound.
	 */
	private int stillTicks, bounces;
	private boolean sleeping;
	/**
	 * A jointed piece never sleeps on its own and is not eased toward restingRotation on landing.
	 */
	boolean jointed;

	public BodyFragment(class_243 position, class_243 velocity, Vector3f spin, Vector3f rest, DeathBodyRig.Geometry geometry, float yaw, float scale) {
		this.previous = this.position = position;
		this.velocity = velocity;
		this.spin = spin;
		this.restingRotation = rest;
		this.geometry = geometry;
		this.yaw = yaw;
		this.scale = scale;
		// Vertices (0.5, -1, 0.2) and (-0.3, 0.4, -0.6) with scale 2 give half extents (1, 2,
		// 1.2).
		for (var v : geometry.vertices()) {
			halfExtents.max(new Vector3f(Math.abs(v.x), Math.abs(v.y), Math.abs(v.z)).mul(scale));
		}
	}

	/**
	 * Player pushes run even while sleeping because they can wake the piece. Substeps are
	 * ceil(delta*2): delta 1 gives two of 0.5, delta 1.3 three of about 0.433, and delta 0 still
	 * one of length zero.
	 */
	public void tick(class_638 level, boolean keyed, double floor, float delta) {
		previous = position;
		previousRotation.set(rotation);
		if (!keyed) collidePlayers(level);
		if (sleeping) return;
		int steps = Math.max(1, (int) Math.ceil(delta * 2));
		float partition = delta / steps;
		for (int i = 0; i < steps; i++) step(level, keyed, floor, partition);
	}

	private void step(class_638 level, boolean keyed, double floor, float delta) {
		// Gravity of 0.055 per unit delta is added before the move.
		velocity = velocity.method_1031(0.0, -0.055 * delta, 0.0);
		rotation.fma(delta, spin);
		class_238 box = bounds();
		// A NaN ground means nothing was hit and skips the lift; it only applies while the centre
		// is no more than half a box height below the ground.
		double ground = keyed ? floor : floorBelow(level, position, box.method_17940() * 0.5 + 0.35);
		if (Double.isFinite(ground) && box.field_1322 < ground && position.field_1351 >= ground - box.method_17940() * 0.5) {
			position = position.method_1031(0.0, ground - box.field_1322, 0.0);
			box = bounds();
		}
		// Keyed mode ignores level geometry and only stops a downward move from taking the box
		// bottom below floor.
		class_243 movement = velocity.method_1021(delta), allowed = keyed
			? new class_243(movement.field_1352, Math.max(movement.field_1351, floor - box.field_1322), movement.field_1350)
			: class_1297.method_20736(null, movement, box, level, List.of());
		position = position.method_1019(allowed);
		// Resting means a downward move was shortened by collision.
		boolean resting = movement.field_1351 < 0.0 && allowed.field_1351 > movement.field_1351 + 1.0E-5;
		// A blocked horizontal component reflects that velocity component at 12% strength.
		if (Math.abs(allowed.field_1352 - movement.field_1352) > 1.0E-5) velocity = new class_243(-velocity.field_1352 * 0.12, velocity.field_1351, velocity.field_1350);
		if (Math.abs(allowed.field_1350 - movement.field_1350) > 1.0E-5) velocity = new class_243(velocity.field_1352, velocity.field_1351, -velocity.field_1350 * 0.12);
		if (resting) {
			// bounces is incremented on every landing, so only the first one can rebound, and only
			// from downward speed beyond 0.16, at 15%: -0.4 gives 0.06.
			double rebound = bounces++ == 0 && velocity.field_1351 < -0.16 ? -velocity.field_1351 * 0.15 : 0.0;
			velocity = new class_243(velocity.field_1352 * 0.48, rebound, velocity.field_1350 * 0.48);
			spin.mul(0.35f);
			if (!jointed) rotation.lerp(restingRotation, 0.65f);
			// bounds is recomputed because rotation just changed; support falls back to floor when
			// nothing is hit.
			double top = keyed ? floor : support(level, position, bounds().method_17940(), floor);
			position = position.method_1031(0.0, top - bounds().field_1322, 0.0);
			stillTicks = velocity.method_1027() < 0.0008 ? stillTicks + 1 : 0;
			// After three consecutive slow resting substeps a free piece snaps to its resting
			// rotation, and the reseat repeats because that rotation changes the box height.
			if (!jointed && stillTicks >= 3) {
				sleeping = true;
				velocity = class_243.field_1353;
				rotation.set(restingRotation);
				position = position.method_1031(0.0, top - bounds().field_1322, 0.0);
			}
		}
	}

	public boolean sleeping() {return sleeping;}

	/**
	 * Unlike the automatic rest in step, this keeps the current rotation, zeroes spin and makes
	 * the previous pose equal the current one.
	 */
	void sleep() {
		sleeping = true;
		velocity = class_243.field_1353;
		spin.zero();
		previous = position;
		previousRotation.set(rotation);
	}

	/**
	 * Clearing stillTicks makes a woken piece need three fresh slow resting substeps before
	 * sleeping again.
	 */
	void wake() {
		sleeping = false;
		stillTicks = 0;
	}

	/**
	 * Yaw about Y, a half turn about Z, then the local Euler angles in Z, Y, X order.
	 */
	Quaternionf worldRotation() {return new Quaternionf().rotationY(yaw).rotateZ((float) Math.PI).rotateZYX(rotation.z, rotation.y, rotation.x);}

	/**
	 * Strips the yaw and half-turn base from a world rotation and stores the remaining Euler
	 * angles in rotation.
	 */
	void worldRotation(Quaternionf world) {new Quaternionf().rotationY(yaw).rotateZ((float) Math.PI).invert().mul(world).normalize().getEulerAnglesZYX(rotation);}

	Vector3f halfExtents() {return new Vector3f(halfExtents);}

	class_243 anchor(Vector3f localPoint) {
		var r = worldRotation().transform(new Vector3f(localPoint).mul(scale));
		return position.method_1031(r.x, r.y, r.z);
	}

	/**
	 * Prepends a world-space rotation of amount radians about axis, then converts back into local
	 * angles; a near-zero axis or non-finite amount is ignored so normalizing never divides by
	 * zero.
	 */
	void turn(class_243 axis, float amount) {
		if (axis.method_1027() < 1.0E-10 || !Float.isFinite(amount)) return;
		var normal = axis.method_1029();
		var next = new Quaternionf().rotationAxis(amount, (float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350).mul(worldRotation());
		new Quaternionf().rotationY(yaw).rotateZ((float) Math.PI).invert().mul(next).normalize().getEulerAnglesZYX(rotation);
	}

	/**
	 * Movement longer than 0.2 (squared length above 0.04) is rescaled to exactly 0.2. Afterwards
	 * the piece is lifted onto ground within half its height plus 0.25 if its centre sits no more
	 * than 0.05 below it.
	 */
	void correct(class_243 movement, class_638 level, boolean keyed, double floor) {
		if (movement.method_1027() > 0.04) movement = movement.method_1029().method_1021(0.2);
		class_238 box = bounds();
		class_243 allowed = keyed ? new class_243(movement.field_1352, Math.max(movement.field_1351, floor - box.field_1322), movement.field_1350)
			: class_1297.method_20736(null, movement, box, level, List.of());
		position = position.method_1019(allowed);
		double ground = keyed ? floor : floorBelow(level, position, bounds().method_17940() * 0.5 + 0.25);
		if (Double.isFinite(ground) && bounds().field_1322 < ground && position.field_1351 >= ground - 0.05) position = position.method_1031(0.0, ground - bounds().field_1322, 0.0);
	}

	/**
	 * A cheap box overlap filter precedes the exact oriented test against the player's unrotated
	 * box. The push is horizontal, away from the player centre, sized by the smaller horizontal
	 * overlap plus 0.005 and capped at 0.15.
	 */
	void collidePlayers(class_638 level) {
		class_238 box = bounds();
		for (class_742 player : level.method_18456()) {
			if (player instanceof DeathAvatar || player.method_29504() || player.method_7325()) continue;
			class_238 other = player.method_5829();
			if (!box.method_994(other) || contact(
				position, axes(), halfExtents, other.method_1005(),
				new class_243[]{new class_243(1, 0, 0), new class_243(0, 1, 0), new class_243(0, 0, 1)},
				new Vector3f((float) other.method_17939() / 2, (float) other.method_17940() / 2, (float) other.method_17941() / 2)
			) == null) continue;
			double dx = position.field_1352 - player.method_23317(), dz = position.field_1350 - player.method_23321(), planar = Math.sqrt(dx * dx + dz * dz);
			// Coinciding centres push along the first axis instead of dividing by zero.
			if (planar < 0.001) {dx = 1; dz = 0; planar = 1;}
			double separate = Math.min(0.15, Math.min(
				Math.min(box.field_1320 - other.field_1323, other.field_1320 - box.field_1323),
				Math.min(box.field_1324 - other.field_1321, other.field_1324 - box.field_1321)
			) + 0.005);
			class_243 push = new class_243(dx / planar * separate, 0.0, dz / planar * separate);
			position = position.method_1019(class_1297.method_20736(null, push, box, level, List.of()));
			// The player's velocity contributes a quarter horizontally, and its second component
			// is dropped.
			velocity = velocity.method_1019(push.method_1021(0.25)).method_1019(player.method_18798().method_18805(0.25, 0, 0.25));
			wake();
			// Recomputed so the next player is tested against the moved box.
			box = bounds();
		}
	}

	/**
	 * contact points from a toward b, so a moves against it and b along it, each by half the
	 * penetration plus a small bias, capped at 0.12. Approaching pieces lose 55% of the approach
	 * each: a relative approach of -0.2 becomes +0.02.
	 */
	static void collidePair(BodyFragment a, BodyFragment b, class_638 level, boolean keyed, double floor) {
		class_238 left = a.bounds(), right = b.bounds();
		if (!left.method_994(right)) return;
		class_243 separation = contact(a.position, a.axes(), a.halfExtents, b.position, b.axes(), b.halfExtents);
		if (separation == null) return;
		class_243 direction = separation.method_1029();
		class_243 push = direction.method_1021(Math.min(0.12, separation.method_1033() * 0.5 + 0.0001));
		a.correct(push.method_1021(-1.0), level, keyed, floor);
		b.correct(push, level, keyed, floor);
		double approach = b.velocity.method_1020(a.velocity).method_1026(direction);
		if (approach < -0.01) {
			a.velocity = a.velocity.method_1019(direction.method_1021(approach * 0.55));
			b.velocity = b.velocity.method_1020(direction.method_1021(approach * 0.55));
			a.wake();
			b.wake();
		}
	}

	/**
	 * Rotated unit X, Y and Z, the box's world face directions.
	 */
	private class_243[] axes() {
		var rotation = worldRotation();
		var result = new class_243[3];
		for (int i = 0; i < 3; i++) {
			var vector = new Vector3f(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0);
			rotation.transform(vector);
			result[i] = new class_243(vector.x, vector.y, vector.z);
		}
		return result;
	}

	static class_243 contact(class_243 leftPosition, class_243[] leftAxes, Vector3f leftHalf, class_243 rightPosition, class_243[] rightAxes, Vector3f rightHalf) {
		return contact(leftPosition, leftAxes, leftHalf, rightPosition, rightAxes, rightHalf, 0);
	}

	/**
	 * Tests 15 axes: three faces of each box, then nine cross products, skipping near-parallel
	 * ones whose squared length is under 1e-8. Any axis with overlap of 1e-5 or less returns null
	 * at once. Otherwise the least-overlap axis, signed from left to right, is scaled by that
	 * overlap; margin widens every overlap.
	 */
	static class_243 contact(class_243 leftPosition, class_243[] leftAxes, Vector3f leftHalf, class_243 rightPosition, class_243[] rightAxes, Vector3f rightHalf, double margin) {
		class_243 delta = rightPosition.method_1020(leftPosition), best = null;
		double depth = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 15; i++) {
			class_243 axis = i < 3 ? leftAxes[i] : i < 6 ? rightAxes[i - 3] : leftAxes[(i - 6) / 3].method_1036(rightAxes[(i - 6) % 3]);
			if (axis.method_1027() < 1.0E-8) continue;
			axis = axis.method_1029();
			double leftSpan = Math.abs(axis.method_1026(leftAxes[0])) * leftHalf.x + Math.abs(axis.method_1026(leftAxes[1])) * leftHalf.y + Math.abs(axis.method_1026(leftAxes[2])) * leftHalf.z;
			double rightSpan = Math.abs(axis.method_1026(rightAxes[0])) * rightHalf.x + Math.abs(axis.method_1026(rightAxes[1])) * rightHalf.y + Math.abs(axis.method_1026(rightAxes[2])) * rightHalf.z;
			// Spans 0.5 and 0.3 with centres 0.6 apart give overlap 0.2.
			double distance = delta.method_1026(axis), overlap = leftSpan + rightSpan + margin - Math.abs(distance);
			if (overlap <= 1.0E-5) return null;
			if (overlap < depth) {depth = overlap; best = axis.method_1021(distance < 0 ? -1 : 1);}
		}
		return best == null ? null : best.method_1021(depth);
	}

	/**
	 * Queries the level along a segment from distance above to distance below position, returning
	 * the hit's height or NaN when nothing is hit.
	 */
	private static double floorBelow(class_638 level, class_243 position, double distance) {
		var hit = level.method_17742(new class_3959(
			position.method_1031(0.0, distance, 0.0),
			position.method_1031(0.0, -distance, 0.0),
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			class_3726.method_16194()
		));
		return hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784().field_1351 : Double.NaN;
	}

	/**
	 * The box is symmetric about position and, since extents start at zero, always contains it.
	 */
	class_238 bounds() {
		Quaternionf rotation = worldRotation();
		Vector3f point = new Vector3f();
		double x = 0, y = 0, z = 0;
		for (Vector3f corner : geometry.vertices()) {
			rotation.transform(corner, point).mul(scale);
			x = Math.max(x, Math.abs(point.x));
			y = Math.max(y, Math.abs(point.y));
			z = Math.max(z, Math.abs(point.z));
		}
		return new class_238(position.field_1352 - x, position.field_1351 - y, position.field_1350 - z, position.field_1352 + x, position.field_1351 + y, position.field_1350 + z);
	}

	/**
	 * The segment starts 0.25 above the top of a body centred at position and ends 0.75 below its
	 * bottom; with no hit, maximum is returned.
	 */
	public static double support(class_638 level, class_243 position, double bodyHeight, double maximum) {
		class_243 start = position.method_1031(0.0, bodyHeight * 0.5 + 0.25, 0.0);
		var hit = level.method_17742(new class_3959(start, start.method_1031(0.0, -bodyHeight - 1.0, 0.0), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, class_3726.method_16194()));
		return hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784().field_1351 : maximum;
	}
}
