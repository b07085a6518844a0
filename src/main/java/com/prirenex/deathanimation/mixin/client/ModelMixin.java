/*
 * Turns the humanoid model's draw call into a death-animation rig using two hooks. The HEAD hook
 * saves each body part's pivot, angles and visibility, then either hides the part or shifts it by
 * its rig motion. The TAIL hook draws what the vanilla pass skipped, then restores every part from
 * the saved state. Both hooks do nothing unless the model is a class_572 with an active
 * DeathBodyRig.Pose, and both test the four whole-body replacement modes in the same order, so the
 * renderer that takes over at TAIL matches the one that hid the parts at HEAD. Layers prepared at
 * HEAD are restored on every TAIL path past the null check.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.CarpetPlayerWrap;
import com.prirenex.deathanimation.client.DeathAnimationConfig;
import com.prirenex.deathanimation.client.DeathBodyRig;
import com.prirenex.deathanimation.client.Kamehameha;
import com.prirenex.deathanimation.client.NestedPlayerShell;
import com.prirenex.deathanimation.client.PlayerDeflate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_3879.class)
public abstract class ModelMixin {
	@Inject(method = "method_62100", at = @At("HEAD"))
	private void deathanimations$hideRigParts(class_4587 poseStack, class_4588 consumer, int light, int overlay, int color, CallbackInfo ci) {
		// Only humanoid models expose the rig's parts; any other model renders untouched.
		if (!((Object)this instanceof class_572<?> humanoid)) {
			return;
		}
		DeathBodyRig.Pose pose = DeathBodyRig.activeFor(this);
		if (pose == null) {
			return;
		}
		pose.prepareLayers(humanoid);
		for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
			class_630 modelPart = DeathBodyRig.part(humanoid, part);
			DeathBodyRig.Motion motion = pose.motion(part);
			// The original state is stored before any field changes, because TAIL restores from it
			// on every path, including parts this hook left alone.
			pose.saveOriginal(part, modelPart);
			// Each of these four modes hides every part, so the vanilla pass draws nothing and the
			// mode's own renderer draws the body at TAIL.
			if (NestedPlayerShell.active(pose)) {
				modelPart.field_3665 = false;
			}
			else if (CarpetPlayerWrap.active(pose)) {
				modelPart.field_3665 = false;
			}
			else if (pose.scene() != null && pose.scene().laserGrid() != null) {
				modelPart.field_3665 = false;
			}
			else if (Kamehameha.replaces(this)) {
				modelPart.field_3665 = false;
			}
			else if (motion.detached()) {
				// Detached parts are drawn separately after the vanilla pass.
				modelPart.field_3665 = false;
			}
			else {
				class_5603 initial = modelPart.method_41921();
				// Rig offsets are in blocks and pivots are in sixteenths, hence the factor 16:
				// motion.x 0.25 moves the pivot 4 units from its default. Angles are added to the
				// default angles.
				modelPart.field_3657 = initial.comp_2997() + motion.x() * 16.0f;
				modelPart.field_3656 = initial.comp_2998() + motion.y() * 16.0f;
				modelPart.field_3655 = initial.comp_2999() + motion.z() * 16.0f;
				modelPart.field_3654 = initial.comp_3000() + motion.xRot();
				modelPart.field_3675 = initial.comp_3001() + motion.yRot();
				modelPart.field_3674 = initial.comp_3002() + motion.zRot();
				// A partly faded part is hidden here so the vanilla pass does not draw it at full
				// colour; TAIL redraws it with scaled alpha from the offsets set above.
				if (motion.alpha() < 0.999f) {
					modelPart.field_3665 = false;
				}
			}
		}
	}

	@Inject(method = "method_62100", at = @At("TAIL"))
	private void deathanimations$renderRigParts(class_4587 poseStack, class_4588 consumer, int light, int overlay, int color, CallbackInfo ci) {
		if (!((Object)this instanceof class_572<?> humanoid)) {
			return;
		}
		DeathBodyRig.Pose pose = DeathBodyRig.activeFor(this);
		if (pose == null) {
			return;
		}
		// Each replacement mode draws through its own renderer, then puts every part's saved
		// pivot, angles and visibility back before returning.
		if (NestedPlayerShell.active(pose)) {
			NestedPlayerShell.render(humanoid, pose, poseStack, consumer, light, overlay, color);
			for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
				class_630 bone = DeathBodyRig.part(humanoid, part);
				DeathBodyRig.PartState saved = pose.original(part);
				bone.method_2851(saved.x(), saved.y(), saved.z());
				bone.method_33425(saved.xRot(), saved.yRot(), saved.zRot());
				bone.field_3665 = saved.visible();
			}
			pose.restoreLayers();
			return;
		}
		if (CarpetPlayerWrap.active(pose)) {
			CarpetPlayerWrap.render(humanoid, pose, poseStack, consumer, light, overlay, color);
			for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
				class_630 bone = DeathBodyRig.part(humanoid, part);
				DeathBodyRig.PartState saved = pose.original(part);
				bone.method_2851(saved.x(), saved.y(), saved.z());
				bone.method_33425(saved.xRot(), saved.yRot(), saved.zRot());
				bone.field_3665 = saved.visible();
			}
			pose.restoreLayers();
			return;
		}
		if (pose.scene() != null && pose.scene().laserGrid() != null) {
			pose.scene().laserGrid().render(humanoid, poseStack, consumer, light, overlay, color, pose.renderKey());
			for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
				class_630 bone = DeathBodyRig.part(humanoid, part);
				DeathBodyRig.PartState saved = pose.original(part);
				bone.method_2851(saved.x(), saved.y(), saved.z());
				bone.method_33425(saved.xRot(), saved.yRot(), saved.zRot());
				bone.field_3665 = saved.visible();
			}
			pose.restoreLayers();
			return;
		}
		if (Kamehameha.replaces(this)) {
			Kamehameha.render(humanoid, pose, poseStack, consumer, light, overlay, color);
			for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
				class_630 bone = DeathBodyRig.part(humanoid, part);
				DeathBodyRig.PartState saved = pose.original(part);
				bone.method_2851(saved.x(), saved.y(), saved.z());
				bone.method_33425(saved.xRot(), saved.yRot(), saved.zRot());
				bone.field_3665 = saved.visible();
			}
			pose.restoreLayers();
			return;
		}
		for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
			class_630 modelPart = DeathBodyRig.part(humanoid, part);
			DeathBodyRig.Motion motion = pose.motion(part);
			DeathBodyRig.PartState original = pose.original(part);
			// Detached parts get their own transform on the pose stack. Parts that were hidden
			// before the rig ran, or whose alpha is 0.003 or less, are not drawn.
			if (motion.detached() && original.visible() && motion.alpha() > 0.003f) {
				// Push and pop sit in try/finally so the stack stays balanced even if drawing
				// throws.
				poseStack.method_22903();
				try {
					DeathBodyRig.Geometry geometry = DeathBodyRig.geometry(modelPart);
					class_5603 initial = modelPart.method_41921();
					boolean deflate = pose.scene() != null && pose.scene().animation == DeathAnimationConfig.Animation.FULL_1338_PLAYER_DEFLATE;
					// While deflating, every part uses a shared reference center.
					Vector3f center = deflate ? PlayerDeflate.referenceCenter(pose.scene(), part) : geometry.center();
					Quaternionf rotation = new Quaternionf().rotationZYX(motion.zRot(), motion.yRot(), motion.xRot());
					float centerY = initial.comp_2998() / 16f + center.y;
					float y = motion.y();
					// Blend the part towards resting with its lowest point on the ground plane.
					if (motion.groundBlend() >= 0f) {
						// The drop lifts or lowers the part so its rotated, scaled bottom reaches
						// 1.501. With groundDrop 0.4 and motion.y 0, blend 0.5 gives min(0.2, 0.4)
						// = 0.2 and blend 1 gives 0.4; the min stops y from passing the drop.
						float groundDrop = 1.501f - centerY - geometry.bottom(rotation, motion.scaleX(), motion.scaleY(), motion.scaleZ());
						y = Math.min(y + groundDrop * motion.groundBlend(), groundDrop);
					}
					poseStack.method_46416(initial.comp_2997() / 16f + center.x + motion.x(),
						centerY + y,
						initial.comp_2999() / 16f + center.z + motion.z());
					poseStack.method_22907(rotation);
					// The order decides where scaling pivots. With deflate, points map as T·R·S·(p
					// − center), so the part shrinks about its center. Otherwise they map as
					// T·R·(S·p − center), so it scales about its own origin and the center shift
					// stays unscaled.
					if (deflate) {
						// Deflate scales first, then recentres.
						poseStack.method_22905(motion.scaleX(), motion.scaleY(), motion.scaleZ());
						poseStack.method_46416(-center.x, -center.y, -center.z);
					}
					else {
						poseStack.method_46416(-center.x, -center.y, -center.z);
						poseStack.method_22905(motion.scaleX(), motion.scaleY(), motion.scaleZ());
					}
					// The stack already holds the whole transform, so pivot and angles are zeroed
					// to keep render from applying them a second time. The part is made visible
					// because HEAD hid it.
					modelPart.field_3665 = true;
					modelPart.method_2851(0f, 0f, 0f);
					modelPart.method_33425(0f, 0f, 0f);
					// Only the top byte of color is scaled: 0xFFFFFFFF at alpha 0.5 gives
					// round(127.5) = 128, recombined as 0x80FFFFFF.
					int alpha = Math.round((color >>> 24) * motion.alpha());
					if (deflate) {
						PlayerDeflate.renderPart(pose.scene(), part, modelPart, poseStack, consumer, light, overlay, (alpha << 24) | (color & 0xffffff));
					}
					else {
						modelPart.method_22699(poseStack, consumer, light, overlay, (alpha << 24) | (color & 0xffffff));
					}
				}
				finally {
					poseStack.method_22909();
				}
			}
			else if (!motion.detached() && original.visible() && motion.alpha() > 0.003f && motion.alpha() < 0.999f) {
				modelPart.field_3665 = true;
				int alpha = Math.round((color >>> 24) * motion.alpha());
				modelPart.method_22699(poseStack, consumer, light, overlay, (alpha << 24) | (color & 0xffffff));
			}
			// Every part is restored from its saved state whether or not it was drawn here.
			modelPart.field_3657 = original.x();
			modelPart.field_3656 = original.y();
			modelPart.field_3655 = original.z();
			modelPart.field_3654 = original.xRot();
			modelPart.field_3675 = original.yRot();
			modelPart.field_3674 = original.zRot();
			modelPart.field_3665 = original.visible();
		}
		pose.restoreLayers();
	}
}
