/*
 * Animates a body that deflates and folds to the floor. pose gives, for each of six part indices,
 * where the part's centre moves, its pitch and its per-axis scale as scene progress advances.
 * renderPart re-tessellates each part's quads and bends their vertices through deform. Both read
 * the same per-part loss curve and the early puff curve, so a part's outline shrinks in step with
 * its placement. root sets the figure's height so its lowest point rests on the floor, and effects
 * plays periodic sounds and alternating particles on the same progress timeline.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class PlayerDeflate {
	private PlayerDeflate() {}

	public static DeathScene.Root root(DeathScene scene) {
		// In the GUI the figure sits at its own origin; in the world the offset is the distance
		// from the entity's y down to floorY.
		float baseY = scene.gui ? 0.0F : (float)(scene.floorY - scene.y);
		float deflatedRenderedFeet = Acrobatics.minimumY(scene, DeathScene.Root.STILL);
		// Subtracting the lowest y reached with a still root, then adding 0.014, puts the deflated
		// feet just above baseY instead of through it.
		return new DeathScene.Root(0.0F, baseY + 0.014F - deflatedRenderedFeet, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Indices follow the pose switch: 0 head, 1 torso, 2 and 3 arms, 4 and 5 legs. Each has its
	 * own phase window, so the torso starts first (0.16 to 0.78), then the head (0.27), the arms
	 * (0.32) and the legs (0.43 to 0.92).
	 */
	private static float loss(float p, int part) {
		var phase = part == 1 ? 0.16F : part == 0 ? 0.27F : part < 4 ? 0.32F : 0.43F;
		var deflate = part == 1 ? 0.78F : part == 0 ? 0.84F : part < 4 ? 0.88F : 0.92F;
		return AnimationTimeline.smooth(AnimationTimeline.phase(p, phase, deflate));
	}

	/**
	 * A brief swell: the first factor rises over 0.025 to 0.14 and the second falls over 0.16 to
	 * 0.29, so the product is zero at the start and again once deflation is under way.
	 */
	private static float puff(float p) { return AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.025F, 0.14F)) * (1.0F - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.16F, 0.29F))); }

	/** Local center of the original model part. */
	public static Vector3f referenceCenter(DeathScene scene, DeathBodyRig.Part part) {
		var renderer = class_310.method_1551().method_1561().method_3953(scene.avatar);
		if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model) return DeathBodyRig.geometry(DeathBodyRig.part(model, part)).center();
		// Fixed fallback centres, y -0.25 for the head and 0.375 for other parts, are used when
		// the renderer has no humanoid model to measure.
		return new Vector3f(0.0F, part == DeathBodyRig.Part.HEAD ? -0.25F : 0.375F, 0.0F);
	}

	public static DeathBodyRig.Motion pose(DeathScene scene, int index) {
		float p = scene.progress();
		float push = puff(p);
		loss(p, index);
		// collapse starts at 0.44, after all four loss windows have opened.
		float collapse = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.44F, 0.94F));
		float torsoLoss = loss(p, 1), legLoss = loss(p, 4), armLoss = loss(p, 2), headLoss = loss(p, 0);
		float torsoY = 1.0F - 0.26F * torsoLoss, legY = 1.0F - 0.28F * legLoss, headY = 1.0F - 0.2F * headLoss, armY = 1.0F - 0.27F * armLoss;
		float legBend = 1.66F * collapse, torsoBend = 0.24F * torsoLoss + 1.06F * collapse;
		// Keep the hip high enough that the folded legs stay above the floor
		float hipY = Math.min(0.75F + 0.68F * collapse, 1.5F - 0.75F * legY * Math.max(0.0F, (float)Math.cos(legBend)) - 0.125F * (1.0F - 0.58F * legLoss) * (float)Math.sin(legBend));
		Vector3f hip = new Vector3f(0.0F, hipY, 0.12F * collapse);
		Quaternionf chest = new Quaternionf().rotationX(torsoBend);
		// The shoulder sits 0.75 times torso length from the hip along the bent chest direction;
		// head, torso and arm targets all hang from it.
		Vector3f shoulder = chest.transform(new Vector3f(0.0F, -0.75F * torsoY, 0.0F)).add(hip);
		float sx = 1.0F, sy = 1.0F, sz = 1.0F, pitch = 0.0F, side = index != 2 && index != 4 ? -1.0F : 1.0F;
		Vector3f target;
		switch (index) {
			case 0 -> {
				pitch = torsoBend + 0.5F * headLoss;
				target = new Quaternionf().rotationX(pitch).transform(new Vector3f(0.0F, -0.25F * headY, 0.0F)).add(shoulder);
				sx = 1.0F + 0.05F * push - 0.1F * headLoss; sy = headY; sz = 1.0F + 0.1F * push - 0.44F * headLoss;
			}
			case 1 -> {
				pitch = torsoBend;
				target = chest.transform(new Vector3f(0.0F, 0.375F * torsoY, 0.0F)).add(shoulder);
				sx = 1.0F + 0.1F * push - 0.18F * torsoLoss; sy = torsoY; sz = 1.0F + 0.18F * push - 0.72F * torsoLoss;
			}
			case 2, 3 -> {
				pitch = 0.1F * armLoss - (index == 2 ? 1.46F : 1.54F) * collapse;
				Vector3f joint = chest.transform(new Vector3f(0.0F, 0.125F * torsoY, 0.0F)).add(shoulder);
				// x is replaced rather than offset, so arm spacing depends only on torso and arm
				// loss: 0.25 + 0.085 = 0.335 either side of centre at no loss.
				joint.x = side * (0.25F * (1.0F - 0.18F * torsoLoss) + 0.085F * (1.0F - 0.3F * armLoss));
				target = new Quaternionf().rotationX(pitch).transform(new Vector3f(0.0F, 0.375F * armY, 0.0F)).add(joint);
				sx = 1.0F + 0.04F * push - 0.3F * armLoss; sy = armY; sz = 1.0F + 0.08F * push - 0.63F * armLoss;
			}
			case 4, 5 -> {
				pitch = legBend;
				target = new Quaternionf().rotationX(pitch).transform(new Vector3f(side * 0.125F, 0.375F * legY, 0.0F)).add(hip);
				sx = 1.0F + 0.025F * push - 0.2F * legLoss; sy = legY; sz = 1.0F + 0.06F * push - 0.58F * legLoss;
			}
			default -> throw new IllegalArgumentException("Unknown body part " + index);
		}
		// The switch must follow the order of the DeathBodyRig.Part constants, since the index
		// picks the part by ordinal.
		DeathBodyRig.Part part = DeathBodyRig.Part.values()[index];
		Vector3f origin = referenceCenter(scene, part);
		var renderer = class_310.method_1551().method_1561().method_3953(scene.avatar);
		if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model) {
			var offset = DeathBodyRig.part(model, part).method_41921();
			// The default pose offset is in sixteenths of a block; dividing by 16 puts it in the
			// target's units, so the returned translation is relative to where the model normally
			// draws the part.
			origin.add(offset.comp_2997() / 16.0F, offset.comp_2998() / 16.0F, offset.comp_2999() / 16.0F);
		}
		return new DeathBodyRig.Motion(true, target.x - origin.x, target.y - origin.y, target.z - origin.z, pitch, 0.0F, 0.0F, -1.0F, 1.0F, sx, sy, sz);
	}

	/** Re-emits every quad of the part as a 4x8 grid of deformed quads. */
	public static void renderPart(DeathScene scene, DeathBodyRig.Part bodyPart, class_630 part, class_4587 stack, class_4588 consumer, int light, int overlay, int argb) {
		float p = scene.progress(), loss = loss(p, bodyPart.ordinal()), push = puff(p);
		Vector3f origin = referenceCenter(scene, bodyPart);
		// A fresh matrix stack yields positions in the part's own space, the space deform compares
		// with the reference centre; the caller's stack is applied only when vertices are emitted.
		part.method_35745(new class_4587(), (m, parent, i, cube) -> {
			if (!PlayerSkinLayers.visibleChildPath(part, parent)) return;
			for (var polygon : cube.field_3649) {
				if (polygon.comp_3184().length != 4) continue;
				Vector3f[] src = new Vector3f[4]; float[] u = new float[4], v = new float[4];
				for (int c = 0; c < 4; c++) {
					var vertex = polygon.comp_3184()[c]; var position = m.method_23761().transformPosition(new Vector3f(vertex.method_74250(), vertex.method_74251(), vertex.method_74252()));
					src[c] = position; u[c] = vertex.comp_3187(); v[c] = vertex.comp_3188();
				}
				// Each quad becomes 4 cells by 8, 32 in all, giving deform enough vertices to
				// bend.
				int uRows = 4, vRows = 8;
				for (int vRow = 0; vRow < vRows; vRow++) for (int uCell = 0; uCell < uRows; uCell++) {
					Vector3f[] position = new Vector3f[4]; float[] texU = new float[4], texV = new float[4];
					float[] th = new float[]{uCell / (float)uRows, (uCell + 1) / (float)uRows, (uCell + 1) / (float)uRows, uCell / (float)uRows}, tv = new float[]{vRow / (float)vRows, vRow / (float)vRows, (vRow + 1) / (float)vRows, (vRow + 1) / (float)vRows};
					for (int c = 0; c < 4; c++) {
						float a = th[c], t = tv[c];
						// Bilinear sample: a blends corner 0 toward 1 and 3 toward 2, and t blends
						// those two edges; the UVs below use the same weights.
						Vector3f sample = new Vector3f(src[0]).lerp(src[1], a).lerp(new Vector3f(src[3]).lerp(src[2], a), t);
						position[c] = deform(sample, origin, bodyPart.ordinal(), loss, push);
						texU[c] = (u[0] * (1 - a) + u[1] * a) * (1 - t) + (u[3] * (1 - a) + u[2] * a) * t; texV[c] = (v[0] * (1 - a) + v[1] * a) * (1 - t) + (v[3] * (1 - a) + v[2] * a) * t;
					}
					// The normal is rebuilt from the deformed corners so shading follows the
					// folds; cells squashed to zero area are dropped before normalizing.
					var normal = new Vector3f(position[1]).sub(position[0]).cross(new Vector3f(position[2]).sub(position[0]));
					if (normal.lengthSquared() < 1e-12F) continue;
					normal.normalize();
					for (int c = 0; c < 4; c++) consumer.method_61032(stack.method_23760(), position[c]).method_39415(argb).method_22913(texU[c], texV[c]).method_22922(overlay).method_60803(light).method_61959(stack.method_23760(), normal);
				}
			}
		});
	}

	private static Vector3f deform(Vector3f p, Vector3f o, int part, float loss, float push) {
		float half = part == 0 ? 0.5F : 0.75F;
		// half is the part's full height, so along maps its span around o onto 0..1.
		float along = Math.clamp((p.y - o.y) / half + 0.5F, 0.0F, 1.0F);
		// sleeve is 0 at both ends and 1 at mid-height, keeping the joints in place; pleat makes
		// three waves along the part.
		float sleeve = (float)Math.sin(Math.PI * along), pleat = (float)Math.sin(along * Math.PI * 6.0);
		// At mid-height with loss 1 and no push, cross is 0.84, narrowing x and z by 16% about the
		// centre.
		float cross = 1.0F + 0.09F * push * sleeve - 0.16F * loss * sleeve;
		p.x = o.x + (p.x - o.x) * cross; p.z = o.z + (p.z - o.z) * cross;
		p.z += loss * (part == 1 ? 0.04F : 0.018F) * pleat * sleeve;
		p.x += loss * 0.012F * (float)Math.sin(along * Math.PI * 4.0) * sleeve;
		return p;
	}

	public static void effects(DeathScene scene) {
		float p = scene.progress(); if (p < 0.19F || p > 0.960F) return;
		float loss = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.19F, 0.94F));
		// Volume falls from 0.22 to about 0.04 at full loss; sounds repeat every 6 ticks, then
		// every 9 once loss passes 0.72.
		float volume = 0.22F * (1.0F - 0.82F * loss); int soundInterval = loss < 0.72F ? 6 : 9;
		if ((int)scene.age % soundInterval == 0 && DeathAnimationConfig.INSTANCE.sounds)
			scene.level.method_8486(scene.x, scene.floorY + 0.92, scene.z, class_3417.field_15102, class_3419.field_15248, volume * (scene.gui ? 0.30F : 1.0F), 1.02F - 0.24F * loss, false);
		float tear = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.18F, 0.38F)) * (1.0F - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.78F, 0.97F)));
		if (scene.gui || !DeathAnimationConfig.INSTANCE.visualEffects || tear <= 0.01F || (int)scene.age % 4 != 0) return;
		float collapse = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.56F, 0.91F));
		float y = (float)scene.floorY + 1.03F - 0.70F * collapse;
		// side flips every 4-tick block, so successive bursts come from alternate sides; past tear
		// 0.35 a second particle leaves lower on the opposite side.
		float side = (int)(scene.age / 4.0F) % 2 == 0 ? 1.0F : -1.0F;
		double force = 0.006 + 0.010 * tear;
		EffectParticles.add(scene, class_2398.field_11204, scene.x + side * 0.28, y, scene.z + 0.12, side * force, 0.006 + 0.006 * tear, 0.008);
		if (tear > 0.35F) EffectParticles.add(scene, class_2398.field_11204, scene.x - side * 0.24, y - 0.22, scene.z - 0.10, -side * force, 0.005, -0.006);
	}
}
