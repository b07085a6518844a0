/*
 * Two hooks run at the head of the layer's per-arm item method. The first swaps the collector
 * argument for the one GoldMaterial returns. The second decides whether the vanilla item draw runs
 * at all. Both look up the scene for the render state, and the visibility hook returns at once
 * when there is none. For gold statues the captured hand item is drawn here and vanilla is
 * cancelled. Otherwise the item is cancelled after the Kamehameha hit, when the body is hidden or
 * faint, or when the holding arm's rig part has faded.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.DeathEffectController;
import com.prirenex.deathanimation.client.DeathScene;
import com.prirenex.deathanimation.client.GoldMaterial;
import com.prirenex.deathanimation.client.Kamehameha;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_10426;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes held items of death scenes through the gold material and hides them
 * when the scene no longer shows the arm holding them.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_989.class)
public abstract class ItemInHandLayerMixin {
    /**
     * Replaces the collector before the body runs. The boolean tells GoldMaterial whether this arm
     * equals the state's field_55303 arm.
     */
    @ModifyVariable(method = "method_4192", at = @At("HEAD"), argsOnly = true)
    private class_11659 deathanimations$goldHand(class_11659 original, class_10426 state,
            class_10444 item, class_1799 stack, class_1306 arm,
            class_4587 poses, class_11659 collector, int light) {
        DeathScene scene = DeathEffectController.sceneFor(state);
        return GoldMaterial.collector(scene, original, arm == state.field_55303);
    }

    @Inject(method = "method_4192", at = @At("HEAD"), cancellable = true)
    private void deathanimations$hideMissingHand(class_10426 state, class_10444 item, class_1799 stack,
            class_1306 arm, class_4587 poses, class_11659 collector, int light, CallbackInfo ci) {
        DeathScene scene = DeathEffectController.sceneFor(state);
        if (scene == null) {
            return;
        }
        if (scene.gold() != null
                && state instanceof class_10055 avatar
                && ((class_3887) (Object) this).method_17165() instanceof class_591 model) {
            // Gold statues draw the hand item captured by the scene instead of the live one.
            class_10444 held = scene.gold().handModel(arm);
            // An empty captured item skips drawing, but the cancel below still runs, so a gold
            // statue never shows the live item.
            if (!held.method_65606()) {
                // The push and the pop below keep this arm's transforms from leaking into later
                // draws on the same stack.
                poses.method_22903();
                model.method_72859(avatar, arm, poses);
                poses.method_22907(class_7833.field_40714.rotationDegrees(-90));
                poses.method_22907(class_7833.field_40716.rotationDegrees(180));
                // Shifts one sixteenth of a block, negative for the field_6182 arm and positive
                // for the other, then 0.125 and -0.625 along the rotated axes.
                poses.method_46416((arm == class_1306.field_6182 ? -1 : 1) / 16F, 0.125F, -0.625F);
                held.method_65604(poses,
                        GoldMaterial.collector(scene, collector,
                                arm == state.field_55303),
                        light, class_4608.field_21444, 0);
                poses.method_22909();
            }
            ci.cancel();
            return;
        }
        // Checked before the alpha test, so the item stays hidden after the hit even while the
        // body is still opaque.
        if (Kamehameha.supports(scene) && scene.progress() >= Kamehameha.HIT) {
            // Held items are hidden once the blast has fired.
            ci.cancel();
            return;
        }
        // tint() >>> 24 is the alpha byte of the ARGB tint. For example, tint 0x2FFFFFFF has alpha
        // 47, which is below 48, so the item is dropped. 0x30FFFFFF still draws.
        if (!scene.bodyVisible() || scene.tint() >>> 24 < 48) {
            ci.cancel();
            return;
        }
        if (((class_3887) (Object) this).method_17165() instanceof class_572<?> model) {
            // Hide the item when the rig part of the arm holding it has faded out.
            int index = arm == class_1306.field_6182 ? 2 : 3;
            // Index 2 is the rig part for the field_6182 arm and index 3 for the other. An alpha
            // below 0.15 hides the item even though the body passed the tint test.
            if (scene.rig(model)[index].alpha() < 0.15F) {
                ci.cancel();
            }
        }
    }
}
