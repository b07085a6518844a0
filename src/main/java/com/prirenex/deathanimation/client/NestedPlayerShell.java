/*
 * Draws a nested-player actor as two pieces split at the plane y = 0.75 in model space, with the
 * top piece shifted by drop. The actor's scale gives its level, which selects the step of
 * NestedDollClose's miniature timeline during which its child emerges. render walks the cubes of
 * each visible body part, clips every face with clip and writes the kept polygons as quads.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_572;

import org.joml.Vector3f;

/** Player renderer clipped by the doll's hinge plane and split into two shells. */
@Environment(EnvType.CLIENT)
public final class NestedPlayerShell {
	@Environment(EnvType.CLIENT) private record Vertex(Vector3f position, float u, float v) {
		Vertex between(Vertex other, float amount) {
			return new Vertex(new Vector3f(position).lerp(other.position, amount),
				u + (other.u - u) * amount, v + (other.v - v) * amount);
		}
	}

	private NestedPlayerShell() {}
	public static boolean active(DeathBodyRig.Pose pose) {
		return pose != null && pose.renderKey() instanceof PlayerActors.Binding binding && "nested-player".equals(binding.cue().actor());
	}

	/**
	 * Draw visible actor box parts one face at a time, clipping each face
	 * against the doll hinge; the upper half is lowered while the doll opens.
	 */
	public static void render(class_572<?> model, DeathBodyRig.Pose rig, class_4587 poses,
			class_4588 out, int light, int overlay, int color) {
		var binding = (PlayerActors.Binding) rig.renderKey();
		float scale = binding.cue().keys().getFirst().sx();
		// Round in log space so floating error in the scale cannot drop a level.
		int level = Math.round(-(float) (Math.log(scale) / Math.log(2.0D)));
		// For level 0 the window is 0.02 to 0.08; its child spawns at 0.044 and lands at 0.0632,
		// stageProgress 0.40 and 0.72, between full opening at 0.35 and the start of closing at
		// 0.74.
		float stage = NestedDollClose.MINIATURE_START + level * NestedDollClose.MINIATURE_STEP;
		float stageProgress = AnimationTimeline.phase(rig.scene().progress(), stage,
			stage + NestedDollClose.MINIATURE_STEP);
		float hinge = 0.75F;
		// The innermost figure never opens.
		float open = level >= NestedDollClose.MINIATURE_STEPS ? 0.0F
			: AnimationTimeline.smooth(AnimationTimeline.phase(stageProgress, 0.00F, 0.35F))
				* (1.0F - AnimationTimeline.smooth(AnimationTimeline.phase(stageProgress, 0.74F, 0.96F)));
		float drop = 4.0F / 3.0F * open;
		for (var part : DeathBodyRig.Part.values()) {
			var box = DeathBodyRig.part(model, part);
			if (!rig.original(part).visible()) continue;
			var rest = box.method_41921();
			// Each part is set from its rest values and its cubes are visited with a fresh
			// identity stack, so positions and the hinge test are in model space; poses is applied
			// only when writing.
			box.field_3665 = true;
			box.method_2851(rest.comp_2997(), rest.comp_2998(), rest.comp_2999());
			box.method_33425(0, 0, 0); box.method_35745(new class_4587(), (transform, path, pathIndex, cube) -> {
				// Only draw the child pieces the skin layers leave enabled.
				if (!PlayerSkinLayers.visibleChildPath(box, path)) return;
				float sum = 0.0F; int count = 0;
				for (var face : cube.field_3649) for (var v : face.comp_3184()) {
					sum += transform.method_23761().transformPosition(new Vector3f(v.method_74250(), v.method_74251(), v.method_74252())).y;
					count++;
				}
				// A face lying exactly on the hinge is kept only on its cube's side.
				boolean cubeUpper = sum / Math.max(1, count) < hinge;
				for (var face : cube.field_3649) {
					List<Vertex> polygon = new ArrayList<>();
					for (var v : face.comp_3184()) polygon.add(new Vertex(transform.method_23761().transformPosition(
						new Vector3f(v.method_74250(), v.method_74251(), v.method_74252())), v.comp_3187(), v.comp_3188()));
					// A face crossing the hinge is split: the top pass keeps y ≤ 0.75 and the
					// bottom pass y ≥ 0.75.
					for (boolean top : new boolean[]{true, false}) {
						boolean planar = polygon.stream().allMatch(v -> Math.abs(v.position.y - hinge) < 1.0E-6F);
						if (planar && top != cubeUpper) continue;
						List<Vertex> clipped = clip(polygon, top);
						if (clipped.size() < 3) continue;
						var normal = new Vector3f(clipped.get(1).position).sub(clipped.getFirst().position)
							.cross(new Vector3f(clipped.get(2).position).sub(clipped.getFirst().position));
						if (normal.lengthSquared() < 1.0E-12F) continue; normal.normalize();
						// Fan-triangulates into quads by repeating the third corner; a pentagon
						// yields three quads.
						for (int i = 1; i < clipped.size() - 1; i++) for (int index : new int[]{0, i, i + 1, i + 1}) {
							var vertex = clipped.get(index); var point = new Vector3f(vertex.position);
							if (top) point.y -= drop;
							out.method_61032(poses.method_23760(), point).method_39415(color).method_22913(vertex.u, vertex.v)
								.method_22922(overlay).method_60803(light).method_61959(poses.method_23760(), normal);
						}
					}
				}
			});
		}
	}

	/**
	 * One pass of polygon clipping against y = 0.75, copying inside corners and adding an
	 * interpolated corner where an edge crosses; corners on the plane count as inside for both
	 * sides. Example: an edge from y 0.5 to 1.0 crosses at amount -0.25 / -0.5 = 0.5.
	 */
	private static List<Vertex> clip(List<Vertex> input, boolean top) {
		List<Vertex> out = new ArrayList<>();
		for (int i = 0; i < input.size(); i++) {
			var a = input.get(i); var b = input.get((i + 1) % input.size());
			float da = a.position.y - 0.75F, db = b.position.y - 0.75F;
			boolean ai = top ? da <= 0 : da >= 0, bi = top ? db <= 0 : db >= 0;
			if (ai) out.add(a);
			if (ai != bi) out.add(a.between(b, da / (da - db)));
		}
		return out;
	}
}
