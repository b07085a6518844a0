/*
 * Takes over the player model method that moves a pose stack to an arm, so anything drawn there
 * follows the arm as the death rig has moved it. When the render state has neither a DeathScene
 * nor a PlayerActors binding, the vanilla method runs unchanged. Otherwise the motion comes from
 * the actor's rig if one is bound, else from the scene's rig, and the vanilla method is cancelled.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.DeathBodyRig;
import com.prirenex.deathanimation.client.DeathEffectController;
import com.prirenex.deathanimation.client.DeathScene;
import com.prirenex.deathanimation.client.PlayerActors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_5603;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public abstract class PlayerModelMixin {
	@Inject(method = "method_72859", at = @At("HEAD"), cancellable = true)
	private void deathanimations$followHand(class_10055 state, class_1306 arm, class_4587 poses, CallbackInfo ci) {
		DeathScene scene = DeathEffectController.sceneFor(state);
		PlayerActors.Binding actor = PlayerActors.forState(state);
		if (scene == null && actor == null) {
			return;
		}
		class_591 model = (class_591)(Object)this;
		DeathBodyRig.Part part = arm == class_1306.field_6182 ? DeathBodyRig.Part.LEFT_ARM : DeathBodyRig.Part.RIGHT_ARM;
		// Rig arrays are indexed by Part ordinal, so their order must match the Part enum.
		DeathBodyRig.Motion motion = (actor == null ? scene.rig(model) : PlayerActors.rig(actor))[part.ordinal()];
		class_630 bone = DeathBodyRig.part(model, part);
		class_5603 initial = bone.method_41921();
		// The root part's transform goes on first, so the arm offsets below are relative to the
		// model root.
		model.method_63512().method_22703(poses);
		// A detached arm turns by the motion angles alone, about its geometry center, as in the
		// detached draw of the model hook but without scaling or the ground blend.
		if (motion.detached()) {
			DeathBodyRig.Geometry geometry = DeathBodyRig.geometry(bone);
			Vector3f center = geometry.center();
			poses.method_46416(initial.comp_2997() / 16f + center.x + motion.x(),
				initial.comp_2998() / 16f + center.y + motion.y(),
				initial.comp_2999() / 16f + center.z + motion.z());
			poses.method_22907(new Quaternionf().rotationZYX(motion.zRot(), motion.yRot(), motion.xRot()));
			poses.method_46416(-center.x, -center.y, -center.z);
		}
		else {
			// Dividing the default pivot by 16 converts it to blocks (−5 becomes −0.3125) before
			// the motion offset in blocks is added. This reaches the same point the model hook
			// sets as the pivot.
			poses.method_46416(initial.comp_2997() / 16f + motion.x(),
				initial.comp_2998() / 16f + motion.y(),
				initial.comp_2999() / 16f + motion.z());
			poses.method_22907(new Quaternionf().rotationZYX(
				initial.comp_3002() + motion.zRot(),
				initial.comp_3001() + motion.yRot(),
				initial.comp_3000() + motion.xRot()));
		}
		// Cancelling keeps the vanilla arm transform from being applied on top of this one.
		ci.cancel();
	}
}
