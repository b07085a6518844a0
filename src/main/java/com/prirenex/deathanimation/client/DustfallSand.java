/*
 * Turns a dying figure into a pile of small sand cubes on the client. spawn fills each body box
 * with a grid of grains, animate advances a fixed-step simulation up to the current scene time,
 * and submit draws the grains as textured cubes each frame. Each step releases grains whose
 * threshold the animation progress has passed, applies gravity, moves them against terrain (or
 * against a flat floor in gui scenes), resolves grain contacts through a spatial grid over four
 * rounds, and lets settled grains sleep. Once the animation completes, nearby players push grains
 * by walking through them and scatter them by swinging or through interact, which find grains
 * through a second grid built lazily from released grains. Grain positions are relative to
 * scene.x, base(scene) and scene.z, and changed() must run after positions move so the cached
 * snapshot, bounds and interaction grid get rebuilt.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_761;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class DustfallSand {
	/**
	 * Each row lists the four cube corners of one face; a corner index holds the sign of x in bit
	 * 0, y in bit 1 and z in bit 2, so row 0 (corners 0, 4, 6, 2) is the low-x face, and rows go
	 * low then high for x, y and z in turn, matching face = axis * 2 + (side > 0 ? 1 : 0) in
	 * submitPass.
	 */
	private static final int[][] FACES = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
	/**
	 * Target grain edge: spawn splits each body box into ceil(size / CELL) cells per axis, so a
	 * 0.46875 edge gives 8 cells of about 0.0586.
	 */
	private static final float CELL = 0.065F;
	/**
	 * animate runs as many of these steps as fit below the target time, three per unit of scene
	 * time.
	 */
	private static final float STEP = 1 / 3.0F;
	/**
	 * About 0.0167, the factor that turns a grain velocity into one step's displacement.
	 */
	private static final float DT = STEP / 20.0F;
	private static final class_2960 TEXTURE = class_2960.method_60654("minecraft:textures/block/sand.png");
	/**
	 * Fallback body with six boxes, each given as center x, y, z followed by full size x, y, z,
	 * the same layout bodyShape builds from the model.
	 */
	private static final float[][] BODY = {
			{0F, 1.640625F, 0F, 0.46875F, 0.46875F, 0.46875F}, {0F, 1.0546875F, 0F, 0.46875F, 0.703125F, 0.234375F},
			{-0.3515625F, 1.0546875F, 0F, 0.234375F, 0.703125F, 0.234375F}, {0.3515625F, 1.0546875F, 0F, 0.234375F, 0.703125F, 0.234375F},
			{-0.1171875F, 0.3515625F, 0F, 0.234375F, 0.703125F, 0.234375F}, {0.1171875F, 0.3515625F, 0F, 0.234375F, 0.703125F, 0.234375F}
	};
	/**
	 * Picked at random per instance; when false, spawn, animate, interact, effects and submit all
	 * return early and no grains exist.
	 */
	private final boolean sandScene = ThreadLocalRandom.current().nextBoolean();
	private final List<Grain> grains = new ArrayList<>();
	/**
	 * Rebuilt each contact round from all grains with an active flag, unlike interactionGrid,
	 * which holds only released grains and is rebuilt lazily for player queries.
	 */
	private final SandContactGrid contacts = new SandContactGrid();
	private final SandContactGrid interactionGrid = new SandContactGrid();
	private final SandTerrainCache terrain = new SandTerrainCache();
	/**
	 * One callback shared by all contact rounds; its indices are positions in grains, so any
	 * removal from the list must clear both grids, as prune does.
	 */
	private final SandContactGrid.PairConsumer contactPairs = (a, b) -> contact(grains.get(a), grains.get(b));
	private RenderSnapshot renderSnapshot;
	/**
	 * Scratch vectors reused by step; move only reads the motion it is given.
	 */
	private final Vector3f motionScratch = new Vector3f();
	private final Vector3f actualScratch = new Vector3f();
	/**
	 * Last level value prune acted on, so pruning runs at most once per distinct value;
	 * Long.MIN_VALUE makes the next call run.
	 */
	private long cleanupTick = Long.MIN_VALUE;
	private boolean initialized;
	/**
	 * Scene time already simulated, always a sum of whole steps.
	 */
	private float simulated;
	/**
	 * Set once the collapse sound has played, so effects plays it at most once per instance.
	 */
	private boolean collapseSound;
	/**
	 * World-space bounds of the pile after the latest step, used to reject players and rays that
	 * can't reach any grain; null means it is recomputed on demand.
	 */
	private class_238 interactionBounds;
	/**
	 * Last swing state per player, so a swing scatters sand only on the step it starts.
	 */
	private final Map<UUID, Boolean> swinging = new HashMap<>();

	boolean sandScene() {
		return sandScene;
	}

	/**
	 * Vertical origin of the grain frame: the scene's own y in gui scenes, the floor height
	 * otherwise.
	 */
	private double base(DeathScene scene) {
		return scene.gui ? scene.y : scene.floorY;
	}

	/**
	 * Offsets the root by base minus y, so in a world scene the figure is anchored at the same
	 * floor the grains use; in a gui scene the offset is zero.
	 */
	DeathScene.Root root(DeathScene scene) {
		return new DeathScene.Root(0, (float) (base(scene) - scene.y), 0, 0, scene.sceneFacing, 0);
	}

	/**
	 * The regular figure is drawn before 0.205 and submit draws sand only from 0.205 on, so the
	 * two hand over at the same instant; grains then still stand in body shape until their
	 * release, about 0.342 for the lowest grain of the fallback body.
	 */
	boolean originalVisible(float progress) {
		return progress < 0.205F;
	}

	/**
	 * Six motions with the flag false and all values zero, one per body part.
	 */
	DeathBodyRig.Motion[] originalPose() {
		DeathBodyRig.Motion[] pose = new DeathBodyRig.Motion[6];
		for (int i = 0; i < 6; i++) pose[i] = new DeathBodyRig.Motion(false, 0, 0, 0, 0, 0, 0);
		return pose;
	}

	/**
	 * For each rig part, the center is the geometry center plus the pose offset divided by 16,
	 * mirrored in x, measured down from 1.501 in y and scaled by 15/16; the full size is twice the
	 * largest absolute vertex coordinate on each axis, scaled the same way.
	 */
	private static List<float[]> bodyShape(DeathScene scene) {
		class_897<? super DeathAvatar, ?> renderer = class_310.method_1551().method_1561().method_3953(scene.avatar);
		if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model) {
			ArrayList<float[]> shape = new ArrayList<>();
			for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
				class_630 bone = DeathBodyRig.part(model, part);
				class_5603 pose = bone.method_41921();
				DeathBodyRig.Geometry geometry = DeathBodyRig.geometry(bone);
				Vector3f center = geometry.center();
				Vector3f half = new Vector3f();
				for (Vector3f v : geometry.vertices()) half.max(new Vector3f(Math.abs(v.x), Math.abs(v.y), Math.abs(v.z)));
				center.add(pose.comp_2997() / 16F, pose.comp_2998() / 16F, pose.comp_2999() / 16F);
				center.set(-center.x * 15F / 16F, (1.501F - center.y) * 15F / 16F, center.z * 15F / 16F);
				half.mul(15F / 16F);
				// The head, parts with ordinal below 4, and the remaining parts each check their
				// own slot; when method_7960 is false for that stack the box grows by 0.044 in x
				// and z and 0.024 in y, since the half extent gains 0.022 and 0.012 before
				// doubling.
				class_1304 slot = part == DeathBodyRig.Part.HEAD ? class_1304.field_6169 : (part.ordinal() < 4 ? class_1304.field_6174 : class_1304.field_6172);
				if (!scene.avatar.method_6118(slot).method_7960()) half.add(0.022F, 0.012F, 0.022F);
				shape.add(new float[]{center.x, center.y, center.z, half.x * 2, half.y * 2, half.z * 2});
			}
			return shape;
		}
		// Used when the renderer isn't a class_922 or its model isn't a class_572.
		return Arrays.<float[]>asList(BODY);
	}

	/**
	 * The seed mix makes release times and shades the same for every spawn of one scene; the
	 * facing rotation turns points only about the vertical axis, so y, and with it each release
	 * threshold, is unchanged.
	 */
	void spawn(DeathScene scene, Consumer<class_1297> add) {
		if (!sandScene) return;
		initialized = true;
		Random random = new Random(scene.seed ^ 0x5A17D00DL);
		Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(180.0F - scene.avatar.field_6283));
		for (float[] b : bodyShape(scene)) {
			// Example: the fallback box 0.46875 by 0.703125 by 0.234375 gives 8 by 11 by 4 cells,
			// 352 grains, each with half extents of about 0.0293, 0.0320 and 0.0293.
			int nx = (int) Math.ceil(b[3] / CELL), ny = (int) Math.ceil(b[4] / CELL), nz = (int) Math.ceil(b[5] / CELL);
			Vector3f half = new Vector3f(b[3] / nx, b[4] / ny, b[5] / nz).mul(0.5F);
			for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
				// Cell centers are spaced so the cells tile the box exactly with no gaps or
				// overlap.
				Vector3f point = new Vector3f(b[0] - b[3] / 2 + (x + 0.5F) * b[3] / nx, b[1] - b[4] / 2 + (y + 0.5F) * b[4] / ny, b[2] - b[5] / 2 + (z + 0.5F) * b[5] / nz);
				// Lower grains release first: a center y of 0.3516 gives a base of 0.366 and
				// 1.6406 gives 0.463, each plus up to 0.085 of random delay.
				float release = 0.34F + point.y * 0.075F + random.nextFloat() * 0.085F;
				facing.transform(point);
				// The shade of 0.88 to 1.0 darkens every face of the grain.
				grains.add(new Grain(point, new Vector3f(half), release, 0.88F + random.nextFloat() * 0.12F));
			}
		}
	}

	/**
	 * Runs fixed steps until the simulated time reaches this frame's target; only the partial tick
	 * is scaled by the animation speed.
	 */
	void animate(DeathScene scene) {
		if (!sandScene || grains.isEmpty()) return;
		prune(scene);
		if (grains.isEmpty()) return;
		float partial = class_310.method_1551().method_61966().method_60637(false);
		float target = scene.age + partial * DeathAnimationConfig.INSTANCE.animationSpeed;
		// Time went back by more than one step, so the pile resets to its spawn state and is
		// simulated again from zero; grains that prune already removed stay removed.
		if (target + STEP < simulated) {
			simulated = 0F;
			interactionBounds = null;
			swinging.clear();
			cleanupTick = Long.MIN_VALUE;
			changed();
			contacts.clear();
			interactionGrid.clear();
			terrain.discard();
			for (Grain g : grains) {
				g.position.set(g.origin);
				g.previous.set(g.origin);
				g.velocity.zero();
				g.released = false;
				g.grounded = false;
				g.support = null;
				g.landedTick = -1;
				g.wake();
			}
		}
		// Example: with simulated 2.0 and target 2.9, steps run at 2.333 and 2.667, and the
		// remainder waits for a later frame. Progress is simulated time over the animation's tick
		// length.
		while (simulated + STEP <= target) {
			simulated += STEP;
			step(scene, simulated / AnimationTimeline.ticks(scene.animation));
		}
	}

	/**
	 * One fixed step: release and wake grains, apply gravity, resolve contacts, then replay motion
	 * against terrain and decide which grains sleep.
	 */
	private void step(DeathScene scene, float progress) {
		// Players affect the pile only in world scenes and only once progress reaches 1.
		if (!scene.gui && progress >= 1F) walkThrough(scene);
		terrain.beginStep();
		boolean active = false;
		for (Grain g : grains) {
			// previous holds the start of this step; the second pass measures and replays motion
			// from it.
			g.previous.set(g.position);
			if (progress >= g.release && !g.released) {
				g.released = true;
				g.wake();
			}
			// A sleeping grain wakes when the grain it rests on starts moving.
			if (g.sleeping && g.support != null && g.support.released && !g.support.sleeping) g.wake();
			if (g.released && !g.sleeping) {
				active = true;
				g.grounded = false;
				g.support = null;
				// Gravity takes 0.1635 per step and damping 0.2%; move receives velocity times DT.
				g.velocity.y -= 0.16350001F;
				g.velocity.mul(0.998F);
				move(scene, g, motionScratch.set(g.velocity).mul(DT));
			}
		}
		// Nothing is moving, so there are no contacts to resolve.
		if (!active) return;
		changed();
		// Four relaxation rounds; the grid is refilled each round because corrections move grains,
		// and resting grains are still added so awake grains collide with them.
		for (int i = 0; i < 4; i++) {
			contacts.clear();
			for (int j = 0; j < grains.size(); j++) {
				Grain a = grains.get(j);
				contacts.add(j, a.position.x, a.position.y, a.position.z, a.released && !a.sleeping);
			}
			contacts.pairs(contactPairs);
		}
		// Re-run the contact-corrected motion of awake grains against the terrain.
		for (Grain g : grains) {
			if (g.released && !g.sleeping) {
				// The displacement left after contacts is replayed against terrain from previous,
				// so a contact can't push a grain into a block; velocity then moves 85% of the way
				// toward that real displacement divided by DT.
				Vector3f desired = motionScratch.set(g.position).sub(g.previous);
				g.position.set(g.previous);
				move(scene, g, desired);
				Vector3f actual = actualScratch.set(g.position).sub(g.previous).div(DT);
				g.velocity.lerp(actual, 0.85F);
				// A speed below 0.06 counts as still; after 35 still steps in a row, about 11.7
				// units of scene time, a grain on the ground or on another grain sleeps and is
				// marked landed.
				if (g.velocity.lengthSquared() < 0.0036F) g.still++;
				else g.still = 0;
				if (g.still >= 35 && (g.grounded || g.support != null)) {
					g.sleeping = true;
					g.velocity.zero();
					landed(scene, g);
				}
			}
		}
		// changed() above cleared the cached bounds, so this rebuilds them from the new positions.
		interactionBounds = bounds(scene);
	}

	/**
	 * Invalidates everything derived from grain positions; needed whenever positions or the grain
	 * list change.
	 */
	private void changed() {
		renderSnapshot = null;
		cachedBounds = null;
		interactionGridDirty = true;
	}

	/**
	 * True when interactionGrid no longer matches grains; starts true so the first query builds
	 * it.
	 */
	private boolean interactionGridDirty = true;
	/**
	 * World bounds last built by bounds(), null when stale.
	 */
	private class_238 cachedBounds;

	/**
	 * Only released grains are indexed, so players can't disturb grains still standing in body
	 * shape.
	 */
	private void ensureInteractionGrid() {
		if (!interactionGridDirty) return;
		interactionGrid.clear();
		for (int i = 0; i < grains.size(); i++) {
			Grain g = grains.get(i);
			if (g.released) interactionGrid.add(i, g.position.x, g.position.y, g.position.z, false);
		}
		interactionGridDirty = false;
	}

	/**
	 * Moves world coordinates into the scene-relative frame of the grid and visits each grain
	 * index it reports; callers still apply their own exact tests.
	 */
	private void query(DeathScene scene, class_238 bounds, IntConsumer visit) {
		ensureInteractionGrid();
		interactionGrid.query(bounds.field_1323 - scene.x, bounds.field_1322 - base(scene), bounds.field_1321 - scene.z,
				bounds.field_1320 - scene.x, bounds.field_1325 - base(scene), bounds.field_1324 - scene.z, visit);
	}

	/**
	 * Gui scenes never prune, so a gui pile never empties through this path.
	 */
	private void prune(DeathScene scene) {
		if (scene.gui) return;
		long tick = scene.level.method_75260();
		if (tick == cleanupTick) return;
		cleanupTick = tick;
		// Grains are removed 120 ticks after they landed.
		boolean removed = grains.removeIf(grain -> {
			// Kept while not landed (negative landedTick) or landed fewer than 120 ticks ago; a
			// grain landed at 1000 goes at 1120.
			if (!(grain.landedTick < 0) && !(tick - grain.landedTick < 120)) {
				// Marks the grain so others can drop their support reference to it below.
				grain.retired = true;
				return true;
			}
			return false;
		});
		if (!removed) return;
		// Removal shifts list indices, so both grids and all cached data are rebuilt from scratch.
		contacts.clear();
		interactionGrid.clear();
		changed();
		terrain.discard();
		// A grain whose support was removed is woken so it can fall into the gap.
		for (Grain grain : grains) if (grain.support != null && grain.support.retired) {
			grain.support = null;
			grain.wake();
		}
		interactionBounds = null;
		// With no grains left, both grids are discarded and swing states forgotten.
		if (grains.isEmpty()) {
			contacts.discard();
			interactionGrid.discard();
			swinging.clear();
		}
	}

	/**
	 * True only after spawn ran for a sand scene and every grain has since been removed.
	 */
	boolean finished() {
		return sandScene && initialized && grains.isEmpty();
	}

	/**
	 * Drops all grains and cached state; finished() then reports true if spawn had run.
	 */
	void discard() {
		grains.clear();
		contacts.discard();
		interactionGrid.discard();
		terrain.discard();
		swinging.clear();
		interactionBounds = null;
		changed();
	}

	/**
	 * In gui scenes the floor is the plane where y equals the grain radius; in world scenes
	 * terrain.move returns the allowed part of the motion for the grain's world box, and an axis
	 * counts as blocked when it differs from the request by more than 1e-7.
	 */
	private void move(DeathScene scene, Grain g, Vector3f motion) {
		if (scene.gui) {
			g.position.add(motion);
			if (g.position.y < g.radius) {
				g.position.y = g.radius;
				g.grounded = true;
				landed(scene, g);
				g.velocity.y = 0;
				g.velocity.x *= 0.8F;
				g.velocity.z *= 0.8F;
			}
			return;
		}
		class_238 box = box(scene, g);
		class_243 allowed = terrain.move(scene.level, box, new class_243(motion.x, motion.y, motion.z));
		g.position.add((float) allowed.field_1352, (float) allowed.field_1351, (float) allowed.field_1350);
		if (Math.abs(allowed.field_1351 - motion.y) > 1.0E-7) {
			// Only a blocked downward move counts as landing; a blocked upward move just stops
			// vertical speed. Either way horizontal speed keeps 80% as friction.
			if (motion.y < 0) {
				g.grounded = true;
				landed(scene, g);
			}
			g.velocity.y = 0;
			g.velocity.x *= 0.8F;
			g.velocity.z *= 0.8F;
		}
		if (Math.abs(allowed.field_1352 - motion.x) > 1.0E-7) g.velocity.x = 0;
		if (Math.abs(allowed.field_1350 - motion.z) > 1.0E-7) g.velocity.z = 0;
	}

	/**
	 * Keeps the first landing time, so later landings don't restart the removal delay.
	 */
	private static void landed(DeathScene scene, Grain grain) {
		if (grain.landedTick < 0) grain.landedTick = scene.level.method_75260();
	}

	/**
	 * Handles one candidate pair: records support, pushes overlapping grains apart and removes
	 * approaching speed along the contact normal; only released, awake grains move.
	 */
	private static void contact(Grain a, Grain b) {
		if ((!a.released || a.sleeping) && (!b.released || b.sleeping)) return;
		float dx = a.position.x - b.position.x, dy = a.position.y - b.position.y, dz = a.position.z - b.position.z;
		float rr = a.radius + b.radius;
		float d2 = dx * dx + dy * dy + dz * dz;
		if (d2 < 1.0E-12F) return;
		// A grain just above another is resting on it; the touching range extends a
		// hair beyond the separation distance.
		if (d2 <= (rr + 0.001F) * (rr + 0.001F)) {
			// Example: radii 0.03 give rr 0.06; if a sits 0.05 straight above b, 0.05 exceeds
			// 0.033, so a rests on b when b is settled, meaning unreleased, asleep or still for
			// over 12 steps.
			if (dy > rr * 0.55F && (!b.released || b.sleeping || b.still > 12)) a.support = b;
			if (dy < -rr * 0.55F && (!a.released || a.sleeping || a.still > 12)) b.support = a;
		}
		if (d2 >= rr * rr || (!a.released || a.sleeping) && (!b.released || b.sleeping)) return;
		float distance = (float) Math.sqrt(d2);
		dx /= distance;
		dy /= distance;
		dz /= distance;
		// A fast collision between released grains wakes both of them.
		if (a.released && b.released && (a.velocity.lengthSquared() > 0.04F || b.velocity.lengthSquared() > 0.04F)) {
			a.wake();
			b.wake();
		}
		// Weights are read after the wake above, so a fast hit lets a sleeping grain move; a lone
		// active grain takes the whole overlap. Example: distance 0.04, rr 0.06 and both active
		// move each by 0.01.
		float wa = a.released && !a.sleeping ? 1 : 0, wb = b.released && !b.sleeping ? 1 : 0;
		if (wa + wb == 0) return;
		float correction = (rr - distance) / (wa + wb);
		a.position.add(dx * correction * wa, dy * correction * wa, dz * correction * wa);
		b.position.add(-dx * correction * wb, -dy * correction * wb, -dz * correction * wb);
		// The normal points from b to a, so negative speed means the grains approach; the impulse
		// cancels exactly that component, then both lose 3% of their speed.
		float speed = (a.velocity.x - b.velocity.x) * dx + (a.velocity.y - b.velocity.y) * dy + (a.velocity.z - b.velocity.z) * dz;
		if (speed < 0) {
			float impulse = -speed / (wa + wb);
			a.velocity.add(dx * impulse * wa, dy * impulse * wa, dz * impulse * wa);
			b.velocity.add(-dx * impulse * wb, -dy * impulse * wb, -dz * impulse * wb);
			a.velocity.mul(0.97F);
			b.velocity.mul(0.97F);
		}
	}

	/**
	 * Each other living player gets a horizontal velocity estimate, a scatter when a swing starts,
	 * and a push on grains inside their swept box.
	 */
	private void walkThrough(DeathScene scene) {
		if (interactionBounds == null) interactionBounds = bounds(scene);
		for (class_742 player : scene.level.method_18456()) {
			if (player instanceof DeathAvatar || !player.method_5805() || player.method_7325()) continue;
			class_243 motion = player.method_18798();
			class_243 observed = player.method_73189().method_1020(new class_243(player.field_6038, player.field_5971, player.field_5989));
			// Takes the larger of the reported motion and the position change against the three
			// previous-coordinate fields, times 20 and clamped to ±8, so 0.2 becomes 4.
			if (observed.method_37268() > motion.method_37268()) motion = observed;
			float vx = (float) Math.clamp(motion.field_1352 * 20.0, -8.0, 8.0), vz = (float) Math.clamp(motion.field_1350 * 20.0, -8.0, 8.0);
			float speed = Math.min(8.0F, (float) Math.sqrt(vx * vx + vz * vz));
			// Other players scatter the dune when they start a swing.
			boolean swing = player.method_6055(1.0F) > 0.0F;
			boolean prior = swinging.getOrDefault(player.method_5667(), false);
			swinging.put(player.method_5667(), swing);
			// The player held in class_310's field_1724 is left out of the swing scatter here.
			if (player != class_310.method_1551().field_1724 && swing && !prior) interact(scene, player);
			// Built from the player's box with one step of backward motion and a 0.045 margin;
			// players whose box misses the pile bounds are skipped.
			class_238 bounds = player.method_5829().method_1012(-vx * DT, 0, -vz * DT).method_1014(0.045);
			if (!bounds.method_994(interactionBounds)) continue;
			query(scene, bounds, index -> {
				Grain g = grains.get(index);
				if (!bounds.method_1008(scene.x + g.position.x, base(scene) + g.position.y, scene.z + g.position.z)) return;
				float dx = (float) (scene.x + g.position.x - player.method_23317()), dz = (float) (scene.z + g.position.z - player.method_23321());
				float length = (float) Math.sqrt(dx * dx + dz * dz);
				// A grain exactly at the player's center is pushed along +x.
				if (length < 0.001F) {
					dx = 1;
					dz = 0;
					length = 1;
				}
				// Push is 0.35 when standing and 4.75 at the top speed of 8; velocity moves a
				// quarter of the way toward that outward push plus 55% of the player's velocity,
				// and upward speed is raised to at least 0.1 + 0.12 * speed.
				float push = 0.35F + speed * 0.55F;
				g.wake();
				g.velocity.x += (dx / length * push + vx * 0.55F - g.velocity.x) * 0.25F;
				g.velocity.z += (dz / length * push + vz * 0.55F - g.velocity.z) * 0.25F;
				g.velocity.y = Math.max(g.velocity.y, 0.1F + speed * 0.12F);
			});
		}
	}

	// Closest grain hit found while scanning along the interaction ray.
	private double nearestDistance;

	/**
	 * Fields rather than locals because the query callbacks assign them; both are reset before
	 * each search.
	 */
	private class_243 nearestHit;

	/**
	 * Scatters grains around the first grain hit by a 4.5-long ray from the player's eye when no
	 * block is closer, and returns whether that happened; works only in world scenes once progress
	 * reaches 1.
	 */
	boolean interact(DeathScene scene, class_742 player) {
		if (!sandScene || scene.gui || !player.method_5805() || player.method_7325() || scene.progress() < 1) return false;
		class_243 eye = player.method_33571();
		class_243 direction = player.method_5720().method_1029();
		class_243 end = eye.method_1019(direction.method_1021(4.5));
		// Skip the grain search when the ray misses the whole pile.
		if (interactionBounds != null && !interactionBounds.method_1014(0.04).method_1006(eye) && interactionBounds.method_1014(0.04).method_992(eye, end).isEmpty()) return false;
		nearestHit = null;
		nearestDistance = Double.POSITIVE_INFINITY;
		query(scene, new class_238(eye, end).method_1014(0.06), index -> {
			Grain g = grains.get(index);
			Optional<class_243> hit = box(scene, g).method_1014(0.018).method_992(eye, end);
			// Keeps the closest hit among grain boxes widened by 0.018.
			if (hit.isPresent() && eye.method_1025(hit.get()) < nearestDistance) {
				nearestHit = hit.get();
				nearestDistance = eye.method_1025(nearestHit);
			}
		});
		class_243 nearest = nearestHit;
		double distance = nearestDistance;
		if (nearest == null) return false;
		class_3965 obstruction = scene.level.method_17742(new class_3959(eye, nearest, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player));
		// A block hit closer than the grain, by the same distance measure, cancels the
		// interaction.
		if (obstruction.method_17783() == class_239.class_240.field_1332 && eye.method_1025(obstruction.method_17784()) < distance - 0.0001) return false;
		float strength = 0.45F + 0.55F * player.method_7261(0.0F);
		// movement adds up to 0.3 more to the strength factor, reaching its cap once the speed
		// value reaches one third.
		float movement = Math.min(1.0F, (float) player.method_18798().method_37267() * 3.0F);
		query(scene, new class_238(nearest.field_1352 - 0.4, nearest.field_1351 - 0.4, nearest.field_1350 - 0.4, nearest.field_1352 + 0.4, nearest.field_1351 + 0.4, nearest.field_1350 + 0.4), index -> {
			Grain g = grains.get(index);
			double dx = scene.x + g.position.x - nearest.field_1352, dy = base(scene) + g.position.y - nearest.field_1351, dz = scene.z + g.position.z - nearest.field_1350;
			double d = dx * dx + dy * dy + dz * dz;
			// d is squared, so 0.16 is a 0.4 radius; force falls linearly to zero at that edge,
			// half its peak at 0.2.
			if (d > 0.16) return;
			float force = (float) (1 - Math.sqrt(d) / 0.4) * (strength + movement * 0.3F);
			float radialX = (float) (scene.x + g.position.x - nearest.field_1352), radialZ = (float) (scene.z + g.position.z - nearest.field_1350);
			g.wake();
			// Velocity follows the look direction times 3 plus the grain's horizontal offset from
			// the hit times 4, and rises by 1.4 plus any upward look component.
			g.velocity.add(((float) direction.field_1352 * 3F + radialX * 4F) * force, (1.4F + Math.max(0F, (float) direction.field_1351)) * force, ((float) direction.field_1350 * 3F + radialZ * 4F) * force);
		});
		return true;
	}

	/**
	 * A world-space cube with half size equal to the largest half extent, so flat grains collide
	 * as cubes.
	 */
	private class_238 box(DeathScene scene, Grain g) {
		double x = scene.x + g.position.x, y = base(scene) + g.position.y, z = scene.z + g.position.z, r = g.radius;
		return new class_238(x - r, y - r, z - r, x + r, y + r, z + r);
	}

	/**
	 * Cached until changed(); the box never shrinks below 1.2 by 2 by 1.2 around the scene origin,
	 * so a flat or empty pile still has that size.
	 */
	class_238 bounds(DeathScene scene) {
		if (cachedBounds != null) return cachedBounds;
		double minX = -0.6, minY = 0, minZ = -0.6, maxX = 0.6, maxY = 2, maxZ = 0.6;
		for (Grain g : grains) {
			minX = Math.min(minX, g.position.x - g.radius);
			minY = Math.min(minY, g.position.y - g.radius);
			minZ = Math.min(minZ, g.position.z - g.radius);
			maxX = Math.max(maxX, g.position.x + g.radius);
			maxY = Math.max(maxY, g.position.y + g.radius);
			maxZ = Math.max(maxZ, g.position.z + g.radius);
		}
		return cachedBounds = new class_238(scene.x + minX, base(scene) + minY, scene.z + minZ, scene.x + maxX, base(scene) + maxY, scene.z + maxZ);
	}

	void effects(DeathScene scene) {
		// Fires once when progress reaches 0.34, the base of every release threshold; quieter in
		// gui scenes and silent when sounds are off.
		if (!sandScene || collapseSound || scene.progress() < 0.34F) return;
		collapseSound = true;
		if (DeathAnimationConfig.INSTANCE.sounds) scene.level.method_8486(scene.x, base(scene) + 0.7, scene.z, class_3417.field_15074, class_3419.field_15248, scene.gui ? 0.12F : 0.42F, 0.85F, false);
	}

	/**
	 * Rendering also drives the simulation, so grains only move while the scene is drawn and, in
	 * world scenes, while EffectParticles.near holds.
	 */
	static void submit(DeathScene scene, class_4587 poses, class_11659 collector, class_243 relativeTo) {
		DustfallSand sand = scene.dustfallSand;
		if (sand == null || !sand.sandScene || scene.progress() < 0.205F) return;
		if (!scene.gui && !EffectParticles.near(scene.x, sand.base(scene), scene.z)) return;
		sand.animate(scene);
		if (sand.grains.isEmpty()) return;
		// Gui scenes use a fixed packed light value; world scenes sample light half a block above
		// the base.
		int light = scene.gui ? 0xF000F0 : class_761.method_23794(scene.level, class_2338.method_49637(scene.x, sand.base(scene) + 0.5, scene.z));
		RenderSnapshot snapshot = sand.snapshot();
		double now = scene.level.method_75260() + class_310.method_1551().method_61966().method_60637(false);
		// Camera position in the grain frame, used for face culling.
		double cameraX = relativeTo.field_1352 - scene.x, cameraY = relativeTo.field_1351 - sand.base(scene), cameraZ = relativeTo.field_1350 - scene.z;
		poses.method_22903();
		poses.method_22904(scene.x - relativeTo.field_1352, sand.base(scene) - relativeTo.field_1351, scene.z - relativeTo.field_1350);
		submitPass(poses, collector, snapshot, light, now, false, scene.gui, cameraX, cameraY, cameraZ);
		// The fading pass starts 100 ticks after the earliest landing; with no grain landed,
		// earliestLanding is infinite and it never runs.
		if (now > snapshot.earliestLanding + 100) submitPass(poses, collector, snapshot, light, now, true, scene.gui, cameraX, cameraY, cameraZ);
		poses.method_22909();
	}

	/**
	 * Seven floats per grain, position, half extents and shade, plus a parallel landing-time
	 * array; cached until changed().
	 */
	private RenderSnapshot snapshot() {
		if (renderSnapshot != null) return renderSnapshot;
		float[] vertices = new float[grains.size() * 7];
		double[] landed = new double[grains.size()];
		double earliest = Double.POSITIVE_INFINITY;
		int n = 0, index = 0;
		for (Grain g : grains) {
			vertices[n++] = g.position.x;
			vertices[n++] = g.position.y;
			vertices[n++] = g.position.z;
			vertices[n++] = g.half.x;
			vertices[n++] = g.half.y;
			vertices[n++] = g.half.z;
			vertices[n++] = g.shade;
			landed[index++] = g.landedTick;
			if (g.landedTick >= 0) earliest = Math.min(earliest, g.landedTick);
		}
		return renderSnapshot = new RenderSnapshot(vertices, landed, earliest);
	}

	/**
	 * Emits a quad per visible face of each grain whose alpha suits the pass: the fading pass
	 * draws nonzero alpha below 255, the opaque pass the rest, and alpha 0 is never drawn.
	 */
	private static void submitPass(class_4587 poses, class_11659 collector, RenderSnapshot snapshot, int light, double now, boolean fading, boolean gui, double cameraX, double cameraY, double cameraZ) {
		collector.method_73483(poses, fading ? class_12249.method_76000(TEXTURE) : class_12249.method_75994(TEXTURE), (pose, out) -> {
			float[] vertices = snapshot.vertices;
			int i = 0, index = 0;
			while (i < vertices.length) {
				int alpha = SandRenderMath.alpha(now, snapshot.landed[index]);
				if (alpha != 0 && fading == alpha < 255) {
					float x = vertices[i], y = vertices[i + 1], z = vertices[i + 2];
					// Faces hidden from the camera are culled only in the opaque world pass.
					int visible = gui || fading ? 0b111111 : SandRenderMath.visibleFaces(cameraX, cameraY, cameraZ, x, y, z, vertices[i + 3], vertices[i + 4], vertices[i + 5]);
					for (int face = 0; face < 6; face++) {
						if ((visible & (1 << face)) == 0) continue;
						// Even faces are the negative side of their axis and odd faces the
						// positive, matching FACES.
						int axis = face / 2;
						int side = face % 2 == 0 ? -1 : 1;
						// Top faces keep full shade, bottoms 0.65, x sides 0.82 and z sides 0.9,
						// times the grain shade; shade 0.9 on a top face gives 229, repeated into
						// all three color bytes as 0xE5E5E5 under the alpha byte.
						float shade = vertices[i + 6] * (axis == 1 ? (side > 0 ? 1.0F : 0.65F) : (axis == 0 ? 0.82F : 0.9F));
						int color = (alpha << 24) | ((int) (255F * shade) * 0x010101);
						for (int v = 0; v < 4; v++) {
							int corner = FACES[face][v];
							// Corner bits choose minus or plus the half extent per axis; texture
							// coordinates run (0,0), (1,0), (1,1), (0,1) around each quad and the
							// normal points along the face axis.
							out.method_56824(pose, x + ((corner & 1) == 0 ? -1 : 1) * vertices[i + 3], y + ((corner & 2) == 0 ? -1 : 1) * vertices[i + 4], z + ((corner & 4) == 0 ? -1 : 1) * vertices[i + 5])
									.method_39415(color).method_22913(v == 1 || v == 2 ? 1 : 0, v >= 2 ? 1 : 0).method_22922(class_4608.field_21444).method_60803(light).method_60831(pose, axis == 0 ? side : 0, axis == 1 ? side : 0, axis == 2 ? side : 0);
						}
					}
				}
				// Vertex data advances by seven floats and landing times by one, keeping the two
				// arrays in step.
				i += 7;
				index++;
			}
		});
	}

	/**
	 * One sand cube: origin allows a full reset, previous is the start of the current step,
	 * support is the grain it rests on, still counts consecutive slow steps, and landedTick stays
	 * -1 until first landing.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Grain {
		final Vector3f origin, position, previous, velocity = new Vector3f(), half;
		final float release, radius, shade;
		boolean released, sleeping, grounded, retired;
		Grain support;
		int still;
		double landedTick = -1;

		Grain(Vector3f origin, Vector3f half, float release, float shade) {
			this.origin = origin;
			position = new Vector3f(origin);
			previous = new Vector3f(origin);
			this.half = half;
			// Collision radius is the largest half extent, matching box().
			radius = Math.max(half.x, Math.max(half.y, half.z));
			this.release = release;
			this.shade = shade;
		}

		/**
		 * Clearing still restarts the 35-step countdown before the grain can sleep again.
		 */
		void wake() {
			sleeping = false;
			still = 0;
		}
	}

	/**
	 * Built by snapshot() and shared by both render passes; earliestLanding is infinite when no
	 * grain has landed.
	 */
	@Environment(EnvType.CLIENT)
	private record RenderSnapshot(float[] vertices, double[] landed, double earliestLanding) {
	}
}
