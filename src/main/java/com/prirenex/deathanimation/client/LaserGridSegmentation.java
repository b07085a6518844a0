/*
 * Splits a model's visible body parts into small textured tiles and animates them as thin boxes
 * that break away during the laser hallway, bullet bill and alchemy death animations. Tiles are
 * built once per model and visibility state, and `prepare` and `tick` then advance each layer's
 * simulation in whole ticks up to the scene age. `render` draws attached tiles as flat quads at
 * rest, and released ones as spun, fading boxes moved by their simulated displacement. Each voxel
 * keeps that displacement in scene space, and `render` maps it back into model space. Each layer
 * holds mutable scratch vectors that its simulation and render steps share.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class LaserGridSegmentation {
	/**
	 * Applied in `worldPoint` and `worldNormal`, and divided out again in `renderOffset`, so all
	 * three must use the same value.
	 */
	private static final float MODEL_SCALE = 0.9375F;
	private static final float LASER_TOLERANCE = 0.008F;
	/**
	 * Depth of the back face behind each released tile, measured along the negative tile normal in
	 * `emitCube`.
	 */
	private static final float CUT_VOXEL_DEPTH = 0.055F;
	/**
	 * Limits on `fragmentCount` that `initialize` checks through `fragmentLimit`; the alchemy
	 * animation gets the smaller one.
	 */
	private static final int MAX_FRAGMENTS_PER_SCENE = 16_384;
	private static final int MAX_ALCHEMY_FRAGMENTS = 4_096;
	/**
	 * Read once when the class loads; when false, `render` skips the timing call and all counters.
	 */
	private static final boolean METRICS = Boolean.getBoolean("deathanimation.fragmentMetrics");
	private final DeathScene scene;
	/**
	 * Outer entries drop once a model is no longer strongly reachable. The inner map gives each
	 * combination of part visibility and skip flags its own tile set.
	 */
	private final Map<class_572<?>, Map<LayerKey, FragmentLayer>> layers = new WeakHashMap<>();
	/**
	 * Counts tiles across every layer of every model. `advanceToAge` lowers it when pruning,
	 * `discard` resets it, and the cap is checked against this shared total.
	 */
	private int fragmentCount;
	private long renderNanos;
	private long renderedFragments;
	private int renderCalls;

	public LaserGridSegmentation(DeathScene scene) {
		this.scene = scene;
	}

	/**
	 * True only for the three animations that `simulateTick` has a branch for.
	 */
	public static boolean supports(DeathScene scene) {
		return scene.animation == DeathAnimationConfig.Animation.CURATED_RESIDENT_EVIL_LASER_HALLWAY
			|| scene.animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL
			|| scene.animation == DeathAnimationConfig.Animation.CURATED_ALCHEMY_DISINTEGRATION;
	}

	/**
	 * Creates and fills the layer for the model's current flags, then simulates it up to the scene
	 * age. The returned key is meant to be passed to `render` as `cacheKey`, so `render` reaches
	 * the same layer without rebuilding the bitmask.
	 */
	public Object prepare(class_572<?> model) {
		LayerKey key = key(model);
		FragmentLayer layer = layers.computeIfAbsent(model, ignored -> new HashMap<>())
			.computeIfAbsent(key, ignored -> new FragmentLayer());
		if (!layer.initialized) initialize(model, layer);
		advanceToAge(layer, scene.age);
		return key;
	}

	/**
	 * Only advances layers that already exist; a model that was never prepared or rendered is
	 * ignored.
	 */
	public void tick(class_572<?> model) {
		Map<LayerKey, FragmentLayer> modelLayers = layers.get(model);
		if (modelLayers == null) return;
		for (FragmentLayer layer : modelLayers.values()) advanceToAge(layer, scene.age);
	}

	// Bitmasks of the first 64 model parts' visible and skip flags.
	private static LayerKey key(class_572<?> model) {
		long visible = 0L;
		long skip = 0L;
		int index = 0;
		for (class_630 part : model.method_63513()) {
			// Parts past index 63 are still counted but leave no bit, so two states that differ
			// only there share a layer.
			if (index < 64) {
				if (part.field_3665) visible |= 1L << index;
				if (part.field_38456) skip |= 1L << index;
			}
			index++;
		}
		return new LayerKey(visible, skip);
	}

	/**
	 * Clamps the age to [0, duration]. If the requested age is earlier than the last simulated
	 * tick, the layer is rewound and replayed from zero. For example, with a duration of 40 and
	 * lastSimulatedAge 8, age 10.5 runs ticks 9 and 10 at progress 0.225 and 0.25. The 0.0001
	 * slack lets an age of 9.99995 count as tick 10.
	 */
	private void advanceToAge(FragmentLayer layer, float requestedAge) {
		float duration = AnimationTimeline.ticks(scene.animation);
		float age = Math.min(duration, Math.max(0F, requestedAge));
		if (age + 0.0001F < layer.lastSimulatedAge) reset(layer);
		int targetAge = (int) Math.floor(age + 0.0001F);
		while (layer.lastSimulatedAge < targetAge) {
			layer.lastSimulatedAge++;
			simulateTick(layer, Math.min(1F, layer.lastSimulatedAge / duration));
		}
		// Fully faded tiles are dropped only outside the GUI, once the animation has ended.
		// `reset` rewinds only the tiles that remain, so GUI playback, which can move backwards,
		// keeps every tile.
		if (!scene.gui && age >= duration && !layer.voxels.isEmpty()) {
			int before = layer.voxels.size();
			layer.voxels.removeIf(voxel -> voxel.released && voxel.alpha <= 0.002F);
			fragmentCount -= before - layer.voxels.size();
			if (layer.voxels.isEmpty()) layer.beams.clear();
		}
	}

	/**
	 * Runs one simulation step at progress p. The laser hallway is the fall-through case: rebuild
	 * the active beam boxes, then release each attached tile that a beam overlaps, pushing it away
	 * from the beam centre.
	 */
	private void simulateTick(FragmentLayer layer, float p) {
		if (scene.animation == DeathAnimationConfig.Animation.CURATED_ALCHEMY_DISINTEGRATION) {
			simulateAlchemyDissolve(layer, p);
			return;
		}
		if (scene.animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL) {
			simulateBillShred(layer, p);
			return;
		}
		beams(p, layer.beams);
		DeathScene.Root root = scene.root();
		// These rotations must match the inverse ones `render` builds, or released tiles drift
		// from where they were simulated.
		layer.facing.rotationY((float) Math.toRadians(180F - scene.avatar.field_6283));
		layer.body.rotationY((float) Math.toRadians(root.yaw()))
			.rotateX((float) Math.toRadians(root.pitch()))
			.rotateZ((float) Math.toRadians(root.roll()));
		// Part of the avatar's velocity at death, added to every release in this animation.
		float inheritedX = (float) scene.inheritedVelocity.field_1352 * 0.22F;
		float inheritedY = (float) scene.inheritedVelocity.field_1351 * 0.22F;
		float inheritedZ = (float) scene.inheritedVelocity.field_1350 * 0.22F;
		for (Voxel voxel : layer.voxels) {
			// True means the tile is already loose and has been moved; only attached tiles go on
			// to the beam test.
			if (stepReleased(voxel, p)) continue;
			worldPoint(voxel.modelCenter, root, layer.facing, layer.body, layer.center);
			boolean cut = false;
			for (BeamBox beam : layer.beams) {
				if (beam.contains(layer.center, voxel.radius, layer.scratch)) {
					layer.direction.set(layer.center).sub(beam.center);
					release(voxel, layer.center, layer.direction, p, inheritedX, inheritedY, inheritedZ, 0.018F);
					cut = true;
					break;
				}
			}
			// Uncut voxels collapse late, higher ones first.
			if (cut || p < 0.80F) continue;
			// Worked values: a tile at y 2.2 or higher collapses at 0.80, one at y 1.1 at 0.85,
			// and one at y 0 or lower at 0.90.
			float collapseAt = 0.80F + (1F - class_3532.method_15363(layer.center.y / 2.2F, 0F, 1F)) * 0.10F;
			if (p < collapseAt) continue;
			// Pushes outward horizontally from the scene origin. A tile on the vertical axis has
			// no horizontal direction and uses its normal instead.
			layer.direction.set(layer.center.x, 0F, layer.center.z);
			if (layer.direction.lengthSquared() < 0.00001F) layer.direction.set(voxel.worldNormal);
			release(voxel, layer.center, layer.direction, p, inheritedX, inheritedY, inheritedZ, 0.006F);
		}
	}

	/**
	 * Releases tiles part by part: legs from 0.34 to 0.4075, arms from 0.40 to 0.4525, torso from
	 * 0.55 to 0.5935 with lower tiles later, and head from 0.72 to 0.755 by horizontal distance.
	 * Only `stepReleased` moves loose tiles afterwards.
	 */
	private void simulateAlchemyDissolve(FragmentLayer layer, float p) {
		DeathScene.Root root = scene.root();
		layer.facing.rotationY((float) Math.toRadians(180F - scene.avatar.field_6283));
		layer.body.rotationY((float) Math.toRadians(root.yaw()))
			.rotateX((float) Math.toRadians(root.pitch()))
			.rotateZ((float) Math.toRadians(root.roll()));
		for (Voxel voxel : layer.voxels) {
			if (stepReleased(voxel, p)) continue;
			worldPoint(voxel.modelCenter, root, layer.facing, layer.body, layer.center);
			float localY = layer.center.y - root.y();
			// The switch expression has no default, so it names every `DeathBodyRig.Part`
			// constant; adding a constant stops compilation until a case is added here.
			float start = switch (voxel.part) {
				case LEFT_LEG, RIGHT_LEG -> 0.34F + class_3532.method_15363(localY, 0F, 0.90F) * 0.075F;
				case LEFT_ARM, RIGHT_ARM -> 0.40F + class_3532.method_15363(localY - 0.72F, 0F, 0.70F) * 0.075F;
				case TORSO -> 0.55F + class_3532.method_15363(1.35F - localY, 0F, 0.58F) * 0.075F;
				case HEAD -> 0.72F + class_3532.method_15363(
					(Math.abs(layer.center.x - root.x()) + Math.abs(layer.center.z - root.z())) * 0.04F,
					0F,
					0.035F
				);
			};
			if (p < start) continue;
			// Aims at a point 1.02 above the root and adds no inherited velocity.
			layer.direction.set(root.x() - layer.center.x, root.y() + 1.02F - layer.center.y, root.z() - layer.center.z);
			release(voxel, layer.center, layer.direction, p, 0F, 0F, 0F, 0.007F);
		}
	}

	/**
	 * Moves the first prop cue, the bill, along its keyframes in scene space. `travel` is -Z
	 * turned by the scene facing. Tiles are released either when the bill sweeps through them or
	 * when a ripple from the hit reaches them.
	 */
	private void simulateBillShred(FragmentLayer layer, float p) {
		float hit = BulletImpactRagdoll.impactPhase(scene);
		AnimationCatalog.Cue cue = AnimationCatalog.recipe(scene.animation).props().getFirst();
		DeathScene.Root bill = AnimationCatalog.sample(cue.keys(), p);
		layer.billCenter.set(bill.x(), bill.y(), bill.z());
		layer.sceneFacing.rotationY((float) Math.toRadians(scene.sceneFacing));
		layer.sceneFacing.transform(layer.billCenter);
		layer.travel.set(0F, 0F, -1F);
		layer.sceneFacing.transform(layer.travel).normalize();
		DeathScene.Root root = scene.root();
		layer.facing.rotationY((float) Math.toRadians(180F - scene.avatar.field_6283));
		layer.body.rotationY((float) Math.toRadians(root.yaw()))
			.rotateX((float) Math.toRadians(root.pitch()))
			.rotateZ((float) Math.toRadians(root.roll()));
		float inheritedX = (float) scene.inheritedVelocity.field_1352 * 0.12F;
		float inheritedY = (float) scene.inheritedVelocity.field_1351 * 0.12F;
		float inheritedZ = (float) scene.inheritedVelocity.field_1350 * 0.12F;
		for (Voxel voxel : layer.voxels) {
			if (stepReleased(voxel, p)) continue;
			worldPoint(voxel.modelCenter, root, layer.facing, layer.body, layer.center);
			layer.fromBill.set(layer.center).sub(layer.billCenter);
			float along = layer.fromBill.dot(layer.travel);
			layer.lateral.set(layer.fromBill).fma(-along, layer.travel);
			// A tile is swept only between the hit phase and 0.34, within 0.82 along the path and
			// 0.76 sideways (0.5776 is 0.76 squared).
			boolean swept = p >= hit && p < 0.34F && Math.abs(along) < 0.82F && layer.lateral.lengthSquared() < 0.5776F;
			// Delay grows with distance from height 1.10 and from the vertical axis. At (0.2, 1.6,
			// 0.1) it is 0.06 + 0.008 + 0.0045 = 0.0725, so the ripple reaches that tile at hit +
			// 0.1175. The window closes at 0.46.
			float radial = Math.abs(layer.center.y - 1.10F) * 0.12F
				+ Math.abs(layer.center.x) * 0.04F
				+ Math.abs(layer.center.z) * 0.045F;
			float ripWave = hit + 0.045F + radial;
			if (!swept && !(p >= ripWave && p < 0.46F)) continue;
			layer.direction.set(layer.travel).mul(0.80F).add(layer.center.x * 0.55F, layer.center.y - 1.10F, layer.center.z * 0.40F);
			// Swept tiles leave faster than ripple-released ones.
			release(voxel, layer.center, layer.direction, p, inheritedX, inheritedY, inheritedZ, swept ? 0.052F : 0.039F);
		}
	}

	// Advances an already released voxel; returns false if it is still attached.
	private boolean stepReleased(Voxel voxel, float p) {
		if (!voxel.released) return false;
		if (voxel.alpha <= 0.002F) return true;
		if (scene.animation == DeathAnimationConfig.Animation.CURATED_ALCHEMY_DISINTEGRATION) {
			voxel.dx += voxel.vx;
			voxel.dy += voxel.vy;
			voxel.dz += voxel.vz;
			voxel.vx *= 0.965F;
			voxel.vy *= 0.965F;
			voxel.vz *= 0.965F;
			float fadeStart = voxel.releasedAt + 0.045F;
			voxel.alpha = 1F - AnimationTimeline.smooth(AnimationTimeline.phase(p, fadeStart, fadeStart + 0.12F));
			return true;
		}
		voxel.vy -= 0.025F;
		voxel.dx += voxel.vx;
		voxel.dy += voxel.vy;
		voxel.dz += voxel.vz;
		voxel.rx += voxel.sx;
		voxel.ry += voxel.sy;
		voxel.rz += voxel.sz;
		// `base` plus the vertical displacement is compared against the floor taken relative to
		// the scene's y. A fall faster than 0.012 per tick bounces at 14%, so vy -0.1 becomes
		// 0.014; a slower one stops.
		float floor = (float) (scene.floorY - scene.y);
		if (voxel.base.y + voxel.dy < floor + 0.018F) {
			voxel.dy = floor + 0.018F - voxel.base.y;
			if (voxel.vy < -0.012F) voxel.vy = -voxel.vy * 0.14F;
			else voxel.vy = 0F;
			voxel.vx *= 0.82F;
			voxel.vz *= 0.82F;
			voxel.sx *= 0.86F;
			voxel.sz *= 0.86F;
		}
		// No fade starts before 0.82; bullet bill tiles also wait 0.22 after their release.
		float fadeStart = scene.animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL
			? Math.max(0.82F, voxel.releasedAt + 0.22F)
			: Math.max(0.82F, voxel.releasedAt + 0.025F);
		voxel.alpha = 1F - AnimationTimeline.smooth(AnimationTimeline.phase(p, fadeStart, 1F));
		return true;
	}

	/**
	 * Rewinds every tile to attached while keeping the tile list; `fragmentCount` and the beams
	 * are left unchanged.
	 */
	private void reset(FragmentLayer layer) {
		layer.lastSimulatedAge = 0;
		for (Voxel voxel : layer.voxels) {
			voxel.released = false;
			voxel.releasedAt = 0F;
			voxel.base.zero();
			voxel.dx = voxel.dy = voxel.dz = voxel.vx = voxel.vy = voxel.vz = voxel.rx = voxel.ry = voxel.rz = 0F;
			voxel.sx = voxel.sy = voxel.sz = 0F;
			voxel.alpha = 1F;
		}
	}

	/**
	 * Normalizes `direction` in place, which overwrites the caller's layer scratch vector. A zero
	 * direction falls back to the world normal, then to +Z. The hash's low byte gives a jitter of
	 * up to ±0.35·spread, added to x and subtracted from z. The next three bytes give spins of up
	 * to ±0.0175 per tick. Every release also gets an upward kick of 0.65·spread.
	 */
	private static void release(
		Voxel voxel,
		Vector3f center,
		Vector3f direction,
		float p,
		float inheritedX,
		float inheritedY,
		float inheritedZ,
		float spread
	) {
		voxel.released = true;
		voxel.base.set(center);
		voxel.releasedAt = p;
		if (direction.lengthSquared() < 0.00001F) direction.set(voxel.worldNormal);
		if (direction.lengthSquared() < 0.00001F) direction.set(0F, 0F, 1F);
		direction.normalize();
		long h = voxel.hash;
		float jitter = (((h & 255L) / 255F) - 0.5F) * spread * 0.70F;
		voxel.vx = inheritedX + direction.x * spread + jitter;
		voxel.vy = inheritedY + direction.y * spread + spread * 0.65F;
		voxel.vz = inheritedZ + direction.z * spread - jitter;
		voxel.sx = (((h >>> 8) & 255L) / 255F - 0.5F) * 0.035F;
		voxel.sy = (((h >>> 16) & 255L) / 255F - 0.5F) * 0.035F;
		voxel.sz = (((h >>> 24) & 255L) / 255F - 0.5F) * 0.035F;
	}

	// Splits every visible quad of the body parts into tiles of about one texel.
	private void initialize(class_572<?> model, FragmentLayer layer) {
		layer.initialized = true;
		for (DeathBodyRig.Part bodyPart : DeathBodyRig.Part.values()) {
			if (fragmentCount >= fragmentLimit()) break;
			class_630 part = DeathBodyRig.part(model, bodyPart);
			if (!part.field_3665) continue;
			class_5603 saved = part.method_32084();
			try {
				part.method_2851(0F, 0F, 0F);
				part.method_33425(0F, 0F, 0F);
				part.method_35745(new class_4587(), (pose, path, cubeIndex, cube) -> {
					if (fragmentCount >= fragmentLimit() || !visiblePath(part, path)) return;
					for (class_630.class_593 polygon : cube.field_3649) {
						// Only four-corner polygons are tiled; others are skipped.
						if (polygon.comp_3184().length != 4) continue;
						FaceVertex[] face = new FaceVertex[4];
						int i = 0;
						for (class_630.class_618 vertex : polygon.comp_3184()) {
							face[i++] = new FaceVertex(
								pose.method_23761().transformPosition(new Vector3f(vertex.method_74250(), vertex.method_74251(), vertex.method_74252())),
								vertex.comp_3187(),
								vertex.comp_3188()
							);
						}
						Vector3f normal = pose.method_23762().transform(new Vector3f(polygon.comp_3185())).normalize();
						float width = face[0].point.distance(face[1].point);
						float height = face[0].point.distance(face[3].point);
						// Tiles per edge are the edge length times 16, rounded and clamped to
						// 1..16. A 0.5 by 0.75 face gives 8 × 12 = 96 tiles; a 0.02 edge still
						// gives one.
						int across = class_3532.method_15340(Math.round(width * 16F), 1, 16);
						int down = class_3532.method_15340(Math.round(height * 16F), 1, 16);
						// The cap is checked per tile, so the last face may be only partly tiled.
						for (int u = 0; u < across && fragmentCount < fragmentLimit(); u++) {
							for (int v = 0; v < down && fragmentCount < fragmentLimit(); v++) {
								FaceVertex[] tile = {
									bilerp(face, u / (float) across, v / (float) down),
									bilerp(face, (u + 1F) / (float) across, v / (float) down),
									bilerp(face, (u + 1F) / (float) across, (v + 1F) / (float) down),
									bilerp(face, u / (float) across, (v + 1F) / (float) down)
								};
								Vector3f center = new Vector3f();
								for (FaceVertex vertex : tile) center.add(vertex.point);
								center.mul(0.25F);
								Vector3f initial = new Vector3f(saved.comp_2997() / 16F, saved.comp_2998() / 16F, saved.comp_2999() / 16F);
								Vector3f modelCenter = new Vector3f(center).add(initial);
								// Deterministic per-tile seed for jitter and spin.
								long hash = bodyPart.ordinal() * -7046029254386353131L ^ cubeIndex * 7146057691288625177L
									^ (long) across * u * 2232777461L ^ (long) down * v * 668265261L;
								layer.voxels.add(new Voxel(bodyPart, tile, normal, initial, modelCenter, hash));
								fragmentCount++;
							}
						}
					}
				});
			} finally {
				part.method_32085(saved);
			}
		}
	}

	/**
	 * Because `fragmentCount` is shared, a later layer gets only what earlier layers left under
	 * the limit.
	 */
	private int fragmentLimit() {
		return scene.animation == DeathAnimationConfig.Animation.CURATED_ALCHEMY_DISINTEGRATION
			? MAX_ALCHEMY_FRAGMENTS
			: MAX_FRAGMENTS_PER_SCENE;
	}

	/**
	 * Walks the slash-separated child names from the root part. Any missing child, or any node
	 * whose visible flag is false, hides the cube. Otherwise the final node's skip flag decides.
	 * An empty path checks the root itself, and empty segments such as in `a//b` are ignored.
	 */
	private static boolean visiblePath(class_630 root, String path) {
		if (!root.field_3665) return false;
		class_630 current = root;
		if (!path.isEmpty()) {
			for (String childName : path.split("/")) {
				if (childName.isEmpty()) continue;
				if (!current.method_41919(childName)) return false;
				current = current.method_32086(childName);
				if (!current.field_3665) return false;
			}
		}
		return !current.field_38456;
	}

	// Laser beams are the cues from index 8 on that are active at progress p.
	private void beams(float p, List<BeamBox> result) {
		result.clear();
		List<AnimationCatalog.Cue> cues = AnimationCatalog.recipe(scene.animation).props();
		// Each active cue becomes a box whose centre and rotation are turned by the scene facing.
		// The stored inverse lets `contains` test points in the box's own frame. A cue is active
		// on [start, end).
		Quaternionf aligned = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
		for (int i = 8; i < cues.size(); i++) {
			AnimationCatalog.Cue cue = AnimationCatalog.recipe(scene.animation).props().get(i);
			if (p < cue.start() || p >= cue.end()) continue;
			DeathScene.Root key = AnimationCatalog.sample(cue.keys(), p);
			Vector3f center = aligned.transform(new Vector3f(key.x(), key.y(), key.z()));
			Quaternionf rotation = new Quaternionf().rotationZYX(
				(float) Math.toRadians(key.roll()),
				(float) Math.toRadians(key.yaw()),
				(float) Math.toRadians(key.pitch())
			);
			rotation.premul(aligned);
			Vector3f half = new Vector3f(key.sx(), key.sy(), key.sz()).mul(0.5F);
			result.add(new BeamBox(center, rotation.conjugate(new Quaternionf()), half));
		}
	}

	// Model-space point to scene space.
	private static void worldPoint(Vector3f model, DeathScene.Root root, Quaternionf facing, Quaternionf body, Vector3f out) {
		out.set(-model.x, 1.501F - model.y, model.z).mul(MODEL_SCALE);
		facing.transform(out);
		out.mul(root.sx(), root.sy(), root.sz());
		out.y -= root.pivotY();
		body.transform(out);
		out.y += root.pivotY();
		out.add(root.x(), root.y(), root.z());
	}

	// Scene-space displacement back to model space.
	private static void renderOffset(Voxel voxel, DeathScene.Root root, Quaternionf inverseBody, Quaternionf inverseFacing, Vector3f local, Vector3f out) {
		local.set(voxel.dx, voxel.dy, voxel.dz);
		inverseBody.transform(local);
		local.div(root.sx(), root.sy(), root.sz());
		inverseFacing.transform(local);
		out.set(-local.x / MODEL_SCALE, -local.y / MODEL_SCALE, local.z / MODEL_SCALE);
	}

	/**
	 * Outside the GUI, nothing is drawn when `EffectParticles.near` returns false. In the GUI the
	 * simulation is advanced here, so it follows the scene age frame by frame. A missing layer is
	 * created here, as in `prepare`.
	 */
	public void render(class_572<?> model, class_4587 poses, class_4588 vertices, int light, int overlay, int color, Object cacheKey) {
		if (!scene.gui && !EffectParticles.near(scene.x, scene.y + 1.0, scene.z)) return;
		long renderStarted = METRICS ? System.nanoTime() : 0L;
		LayerKey key = cacheKey instanceof LayerKey layerKey ? layerKey : key(model);
		FragmentLayer layer = layers.computeIfAbsent(model, ignored -> new HashMap<>())
			.computeIfAbsent(key, ignored -> new FragmentLayer());
		if (!layer.initialized) initialize(model, layer);
		if (scene.gui) advanceToAge(layer, scene.age);
		float p = scene.progress();
		DeathScene.Root root = scene.root();
		layer.inverseBody.rotationY((float) Math.toRadians(root.yaw()))
			.rotateX((float) Math.toRadians(root.pitch()))
			.rotateZ((float) Math.toRadians(root.roll())).conjugate();
		layer.inverseFacing.rotationY((float) Math.toRadians(180F - scene.avatar.field_6283)).conjugate();
		for (Voxel voxel : layer.voxels) {
			// Faded tiles are skipped. Attached tiles draw their precomputed rest quad with the
			// caller's colour and no depth.
			if (voxel.released && voxel.alpha <= 0.002F) continue;
			if (!voxel.released) {
				emit(voxel.renderFace, voxel.normal, poses, vertices, light, overlay, color);
				continue;
			}
			renderOffset(voxel, root, layer.inverseBody, layer.inverseFacing, layer.offsetScratch, layer.offset);
			// The rest centre plus the displacement mapped back into model space.
			layer.center.set(voxel.modelCenter).add(layer.offset);
			layer.spin.identity().rotationZYX(voxel.rz, voxel.ry, voxel.rx);
			// During alchemy, tiles shrink to 42% of their size over the first 0.16 progress after
			// release.
			float shrink = scene.animation == DeathAnimationConfig.Animation.CURATED_ALCHEMY_DISINTEGRATION
				? 1F - 0.58F * AnimationTimeline.smooth(AnimationTimeline.phase(p, voxel.releasedAt, voxel.releasedAt + 0.16F))
				: 1F;
			for (int i = 0; i < 4; i++) {
				FaceVertex moved = voxel.moved[i];
				// Each corner is placed relative to the tile centre, scaled, spun by the
				// accumulated rotation, then moved to the displaced centre.
				moved.point.set(voxel.face[i].point).add(voxel.partOrigin);
				if (voxel.released) moved.point.sub(voxel.modelCenter).mul(shrink);
				layer.spin.transform(moved.point).add(layer.center);
			}
			emitCube(voxel, layer, poses, vertices, light, overlay, color, voxel.alpha);
		}
		if (METRICS) {
			renderNanos += System.nanoTime() - renderStarted;
			renderCalls++;
			// Adds the whole tile list, including tiles skipped as faded or attached.
			renderedFragments += layer.voxels.size();
		}
	}

	private static void emitCube(Voxel voxel, FragmentLayer layer, class_4587 poses, class_4588 vertices, int light, int overlay, int color, float alpha) {
		// Builds the back quad one depth behind the moved front quad. Alpha scales the colour's
		// top byte, so 0xFF at alpha 0.5 becomes round(127.5) = 128.
		layer.backOffset.set(voxel.normal).mul(-CUT_VOXEL_DEPTH);
		for (int i = 0; i < 4; i++) voxel.back[i].point.set(voxel.moved[i].point).add(layer.backOffset);
		int tinted = Math.round((color >>> 24) * alpha) << 24 | (color & 0x00FFFFFF);
		emit(voxel.moved, voxel.normal, poses, vertices, light, overlay, tinted);
		// `backFace` lists the back corners in reverse order, so with the negated normal it faces
		// away from the front.
		emit(voxel.backFace, layer.inverseNormal.set(voxel.normal).negate(), poses, vertices, light, overlay, tinted);
		for (int i = 0; i < 4; i++) {
			// Side normals are recomputed each frame from the moved corners, because the spin
			// changes them.
			int next = (i + 1) & 3;
			FaceVertex a = voxel.moved[i];
			FaceVertex b = voxel.moved[next];
			FaceVertex c = voxel.back[next];
			FaceVertex d = voxel.back[i];
			layer.edgeA.set(b.point).sub(a.point);
			layer.edgeB.set(d.point).sub(a.point);
			voxel.sideNormals[i].set(layer.edgeA).cross(layer.edgeB).normalize();
			emit(voxel.sideFaces[i], voxel.sideNormals[i], poses, vertices, light, overlay, tinted);
		}
	}

	private static void emit(FaceVertex[] face, Vector3f normal, class_4587 poses, class_4588 vertices, int light, int overlay, int color) {
		// All corners of a face share one normal and the same colour, light and overlay values.
		class_4587.class_4665 pose = poses.method_23760();
		for (FaceVertex vertex : face) {
			vertices.method_61032(pose, vertex.point).method_39415(color).method_22913(vertex.u, vertex.v)
				.method_22922(overlay).method_60803(light).method_60831(pose, normal.x, normal.y, normal.z);
		}
	}

	/**
	 * Interpolates along edge 0→1 and edge 3→2 by u, then between those two points by v, for both
	 * position and texture coordinates. For example, u = v = 0.5 gives the face centre.
	 */
	private static FaceVertex bilerp(FaceVertex[] face, float u, float v) {
		Vector3f a = new Vector3f(face[0].point).lerp(face[1].point, u);
		Vector3f b = new Vector3f(face[3].point).lerp(face[2].point, u);
		float tu = (face[0].u + (face[1].u - face[0].u) * u) * (1F - v) + (face[3].u + (face[2].u - face[3].u) * u) * v;
		float tv = (face[0].v + (face[1].v - face[0].v) * u) * (1F - v) + (face[3].v + (face[2].v - face[3].v) * u) * v;
		return new FaceVertex(a.lerp(b, v), tu, tv);
	}

	public int fragmentCount() {
		return fragmentCount;
	}
	public long renderNanos() {
		return renderNanos;
	}

	public long renderedFragments() {
		return renderedFragments;
	}

	public int renderCalls() {
		return renderCalls;
	}

	/**
	 * Counts layers across all models, one per flag combination seen.
	 */
	public int renderPasses() {
		return layers.values().stream().mapToInt(Map::size).sum();
	}

	/**
	 * Drops every layer and resets the tile count; the metric counters are kept.
	 */
	public void discard() {
		layers.clear();
		fragmentCount = 0;
	}

	/**
	 * Equal keys mean the same visible and skipped bitmasks, so they share one tile set.
	 */
	@Environment(EnvType.CLIENT)
	private record LayerKey(long visibleParts, long skippedParts) {
	}

	/**
	 * All vectors and quaternions are scratch space overwritten on each tick or frame.
	 * `lastSimulatedAge` is the last whole tick simulated.
	 */
	@Environment(EnvType.CLIENT)
	private static final class FragmentLayer {
		final List<Voxel> voxels = new ArrayList<>(512);
		final List<BeamBox> beams = new ArrayList<>(16);
		final Vector3f center = new Vector3f();
		final Vector3f scratch = new Vector3f();
		final Vector3f direction = new Vector3f();
		final Vector3f billCenter = new Vector3f();
		final Vector3f travel = new Vector3f();
		final Vector3f fromBill = new Vector3f();
		final Vector3f lateral = new Vector3f();
		final Vector3f offset = new Vector3f();
		final Vector3f offsetScratch = new Vector3f();
		final Vector3f backOffset = new Vector3f();
		final Vector3f inverseNormal = new Vector3f();
		final Vector3f edgeA = new Vector3f();
		final Vector3f edgeB = new Vector3f();
		final Quaternionf facing = new Quaternionf();
		final Quaternionf body = new Quaternionf();
		final Quaternionf sceneFacing = new Quaternionf();
		final Quaternionf inverseBody = new Quaternionf();
		final Quaternionf inverseFacing = new Quaternionf();
		final Quaternionf spin = new Quaternionf();
		boolean initialized;
		int lastSimulatedAge;
	}

	/**
	 * One tile with its rest geometry and simulation state. `face` points are relative to the
	 * part, and `partOrigin` is added back to them. `base` and d* are the release point and
	 * displacement in scene space. v* is velocity per tick, r* is the accumulated rotation, and s*
	 * is the spin per tick.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Voxel {
		final DeathBodyRig.Part part;
		final FaceVertex[] face;
		final FaceVertex[] renderFace;
		final FaceVertex[] moved;
		final FaceVertex[] back;
		final FaceVertex[] backFace;
		final FaceVertex[][] sideFaces;
		final Vector3f normal;
		final Vector3f partOrigin;
		final Vector3f modelCenter;
		final Vector3f worldNormal;
		final Vector3f base;
		final Vector3f[] sideNormals;
		final long hash;
		final float radius;
		boolean released;
		float releasedAt;
		float dx;
		float dy;
		float dz;
		float vx;
		float vy;
		float vz;
		float rx;
		float ry;
		float rz;
		float sx;
		float sy;
		float sz;
		float alpha = 1F;

		Voxel(DeathBodyRig.Part part, FaceVertex[] face, Vector3f normal, Vector3f origin, Vector3f center, long hash) {
			this.part = part;
			this.face = face;
			this.normal = new Vector3f(normal);
			this.partOrigin = origin;
			this.modelCenter = center;
			this.hash = hash;
			this.renderFace = new FaceVertex[4];
			this.moved = new FaceVertex[4];
			this.back = new FaceVertex[4];
			this.backFace = new FaceVertex[4];
			this.sideFaces = new FaceVertex[4][4];
			this.sideNormals = new Vector3f[4];
			for (int i = 0; i < 4; i++) {
				renderFace[i] = new FaceVertex(new Vector3f(face[i].point).add(origin), face[i].u, face[i].v);
				moved[i] = new FaceVertex(new Vector3f(), face[i].u, face[i].v);
				back[i] = new FaceVertex(new Vector3f(), face[i].u, face[i].v);
				sideNormals[i] = new Vector3f();
			}
			for (int i = 0; i < 4; i++) {
				// `backFace` and `sideFaces` reuse the `moved` and `back` corner objects, so
				// filling those arrays also updates every side quad.
				backFace[i] = back[3 - i];
				int next = (i + 1) & 3;
				sideFaces[i][0] = moved[i];
				sideFaces[i][1] = moved[next];
				sideFaces[i][2] = back[next];
				sideFaces[i][3] = back[i];
			}
			// Half the diagonal, but at least 0.018; used as the margin in the beam overlap test.
			this.radius = Math.max(0.018F, face[0].point.distance(face[2].point) * 0.5F);
			// Mirrored and scaled like `worldPoint`, but without the facing or body rotation.
			this.worldNormal = new Vector3f(-normal.x, -normal.y, normal.z).mul(MODEL_SCALE);
			this.base = new Vector3f();
		}
	}

	/**
	 * `point` is a final reference whose contents are still rewritten each frame for the moved and
	 * back corners.
	 */
	@Environment(EnvType.CLIENT)
	private static final class FaceVertex {
		final Vector3f point;
		final float u;
		final float v;

		FaceVertex(Vector3f point, float u, float v) {
			this.point = point;
			this.u = u;
			this.v = v;
		}
	}

	@Environment(EnvType.CLIENT)
	private record BeamBox(Vector3f center, Quaternionf inverseRotation, Vector3f halfSize) {
		/**
		 * Moves the point into the box's frame, overwriting `scratch`, and checks each axis
		 * against the half size plus `radius`.
		 */
		boolean contains(Vector3f point, float radius, Vector3f scratch) {
			inverseRotation.transform(scratch.set(point).sub(center));
			return Math.abs(scratch.x) <= halfSize.x + radius
				&& Math.abs(scratch.y) <= halfSize.y + radius
				&& Math.abs(scratch.z) <= halfSize.z + radius;
		}
	}
}
