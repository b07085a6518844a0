/*
 * Builds two half-meshes of a hollow doll once, at class load, and draws them for each visible
 * shell of a scene's nested-doll state. Each half is a surface of revolution whose radius follows
 * PROFILE over height 0 to 1, flattened in depth by DEPTH and cut at the x = 0 seam. Outer faces
 * use the painted texture, while the inner wall, seam edges and caps use a white texture tinted a
 * wood colour. submit places each half from NestedDollClose's shellX and shellScale, and emit
 * writes the stored quads.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class NestedDollMesh {
	private static final class_2960 PAINT = class_2960.method_60654("deathanimation:textures/entity/nested_doll.png");
	private static final class_2960 WHITE = class_2960.method_60654("deathanimation:textures/entity/white_skin.png");
	/**
	 * The inner surface sits WALL inside the outer radius and WALL in from the bottom and top.
	 */
	private static final float WALL = 0.006F, DEPTH = 0.82F;
	private static final int RINGS = 48, SEGMENTS = 32;
	private static final float[][] PROFILE = {{0.00F,0.200F},{0.10F,0.285F},{0.27F,0.340F},{0.42F,0.325F},{0.53F,0.280F},{0.63F,0.205F},{0.78F,0.200F},{0.90F,0.170F},{0.98F,0.090F},{1.00F,0.025F}};

	@Environment(EnvType.CLIENT) private record Vertex(Vector3f position, float u, float v) {}
	@Environment(EnvType.CLIENT) private record Face(Vertex[] vertices, Vector3f normal) {}
	@Environment(EnvType.CLIENT) private record Half(List<Face> painted, List<Face> wood) {}
	private static final Half LEFT = build(-1), RIGHT = build(1);

	private NestedDollMesh() {}

	static void submit(DeathScene scene, class_4587 poses, class_11659 nodes, class_243 relativeTo) {
		if (scene.nestedDoll == null) return;
		var state = scene.nestedDoll;
		// 15728880 is the packed full-bright light used in the GUI; in the world the light is
		// sampled one block above the floor at the scene position.
		int light = scene.gui ? 15728880
			: class_761.method_23794(scene.level, class_2338.method_49637(scene.x, scene.floorY + 1.0D, scene.z));
		for (var shell : state.visibleShells()) {
			var half = shell.side() < 0 ? LEFT : RIGHT;
			poses.method_22903();
			poses.method_22904(scene.x - relativeTo.field_1352, state.shellBaseY() - relativeTo.field_1351,
				scene.z - relativeTo.field_1350);
			poses.method_22907(new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)));
			// The slide comes after the facing turn and before the scale, so shellX moves along
			// the doll's own x in world units, not multiples of the shell size.
			poses.method_46416(state.shellX(shell), 0.0F, 0.0F);
			float scale = state.shellScale(shell);
			poses.method_22905(scale, scale, scale);
			nodes.method_73483(poses, class_12249.method_75990(PAINT),
				(matrices, vertices) -> emit(half.painted, matrices, vertices, light, 0xFFFFFFFF));
			nodes.method_73483(poses, class_12249.method_75990(WHITE),
				(matrices, vertices) -> emit(half.wood, matrices, vertices, light, 0xFFBA8959));
			poses.method_22909();
		}
	}

	private static Half build(int side) {
		List<Face> painted = new ArrayList<>(), wood = new ArrayList<>();
		Vertex[][] outer = new Vertex[RINGS + 1][SEGMENTS + 1], inner = new Vertex[RINGS + 1][SEGMENTS + 1];
		for (int row = 0; row <= RINGS; row++) for (int col = 0; col <= SEGMENTS; col++) {
			float y = row / (float) RINGS;
			// The left half sweeps theta from -π to 0 and the right from 0 to π, giving x ≤ 0 and
			// x ≥ 0 and u from 0 to 0.5 and 0.5 to 1.
			double theta = (side < 0 ? -Math.PI : 0.0D) + Math.PI * col / SEGMENTS;
			outer[row][col] = point(y, radius(y), theta);
			inner[row][col] = point(WALL + y * (1.0F - 2.0F * WALL), radius(y) - WALL, theta);
		}
		for (int row = 0; row < RINGS; row++) for (int col = 0; col < SEGMENTS; col++) {
			face(painted, outer[row][col], outer[row + 1][col], outer[row + 1][col + 1], outer[row][col + 1]);
			// Inner quads list their corners in reverse so their normals face inward.
			face(wood, inner[row][col + 1], inner[row + 1][col + 1], inner[row + 1][col], inner[row][col]);
		}
		for (int row = 0; row < RINGS; row++) for (int col : new int[]{0, SEGMENTS}) {
			// Seam walls close the gap between outer and inner surface at both sweep ends, facing
			// -side on x, which points at the seam for either half.
			facing(wood, new Vector3f(-side, 0.0F, 0.0F), outer[row][col], inner[row][col], inner[row + 1][col], outer[row + 1][col]);
		}
		for (int col = 0; col < SEGMENTS; col++) {
			// Caps are triangles stored as quads, with the centre point given twice.
			facing(painted, new Vector3f(0.0F, -1.0F, 0.0F), outer[0][col + 1], outer[0][col], center(0.0F), center(0.0F));
			facing(wood, new Vector3f(0.0F, 1.0F, 0.0F), inner[0][col + 1], inner[0][col], center(WALL), center(WALL));
			facing(painted, new Vector3f(0.0F, 1.0F, 0.0F), outer[RINGS][col], outer[RINGS][col + 1], center(1.0F), center(1.0F));
			facing(wood, new Vector3f(0.0F, -1.0F, 0.0F), inner[RINGS][col], inner[RINGS][col + 1], center(1.0F - WALL), center(1.0F - WALL));
		}
		// Close the wall thickness at the bottom and top rims of the seam.
		for (int row : new int[]{0, RINGS}) {
			facing(wood, new Vector3f(-side, 0.0F, 0.0F), outer[row][0], outer[row][SEGMENTS], inner[row][SEGMENTS], inner[row][0]);
		}
		return new Half(List.copyOf(painted), List.copyOf(wood));
	}

	private static Vertex center(float y) { return new Vertex(new Vector3f(0.0F, y, 0.0F), 0.5F, 1.0F - y); }

	private static Vertex point(float y, float radius, double theta) {
		// Exact zero is forced where sin is only nearly zero, so vertices at theta 0 and ±π lie
		// exactly on x = 0.
		float x = Math.abs(Math.sin(theta)) < 1.0E-7D ? 0.0F : radius * (float) Math.sin(theta);
		return new Vertex(new Vector3f(x, y, -radius * (float) Math.cos(theta) * DEPTH),
			(float) ((theta + Math.PI) / (Math.PI * 2.0D)), 1.0F - y);
	}

	/**
	 * Linear interpolation between PROFILE entries, with the last radius past the final height.
	 * Example: y = 0.5 lies between 0.42 (0.325) and 0.53 (0.280), giving 0.325 - 0.045 * 0.08 /
	 * 0.11 ≈ 0.292.
	 */
	private static float radius(float y) {
		for (int i = 1; i < PROFILE.length; i++) if (y <= PROFILE[i][0]) {
			var a = PROFILE[i - 1];
			var b = PROFILE[i];
			return a[1] + (b[1] - a[1]) * (y - a[0]) / (b[0] - a[0]);
		}
		return PROFILE[PROFILE.length - 1][1];
	}

	private static Vector3f normal(Vertex a, Vertex b, Vertex c) {
		return new Vector3f(b.position).sub(a.position).cross(new Vector3f(c.position).sub(a.position)).normalize();
	}
	private static void face(List<Face> faces, Vertex a, Vertex b, Vertex c, Vertex d) { faces.add(new Face(new Vertex[]{a, b, c, d}, normal(a, b, c))); }

	/**
	 * Swaps corners a and c, flipping the winding, when the normal from the first three points
	 * away from direction.
	 */
	private static void facing(List<Face> faces, Vector3f direction, Vertex a, Vertex b, Vertex c, Vertex d) {
		if (normal(a, b, c).dot(direction) < 0.0F) face(faces, c, b, a, d);
		else face(faces, a, b, c, d);
	}

	/**
	 * Writes each face as one quad with the given colour, the default overlay, the packed light
	 * and the normal turned by the pose.
	 */
	private static void emit(List<Face> faces, class_4587.class_4665 pose, class_4588 vertices, int light, int color) {
		for (var face : faces) for (var vertex : face.vertices) vertices.method_56824(
			pose, vertex.position.x, vertex.position.y, vertex.position.z)
			.method_39415(color).method_22913(vertex.u, vertex.v).method_22922(class_4608.field_21444)
			.method_60803(light).method_61959(pose, face.normal);
	}

}
