/*
 * Changes the skin texture returned for an avatar. Once its death scene is an explosion at
 * progress 0.12 or more, or a drone elimination at 0.25 or more, the deathanimation white skin is
 * returned instead.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.DeathAnimationConfig;
import com.prirenex.deathanimation.client.DeathEffectController;
import com.prirenex.deathanimation.client.DeathScene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps the player skin for a plain white texture once an explosion or drone
 * elimination scene has progressed far enough.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class AvatarRendererMixin {
    /**
     * The hook runs at RETURN, so the normal texture is computed first. cancellable is required
     * for setReturnValue to replace it.
     */
    @Inject(method = "method_4216", at = @At("RETURN"), cancellable = true)
    private void deathanimations$useWhiteSkin(class_10055 avatar, CallbackInfoReturnable<class_2960> cir) {
        // Avatars without a scene keep whatever texture the method already chose.
        DeathScene scene = DeathEffectController.sceneFor(avatar);
        if (scene == null) {
            return;
        }

        // Each animation has its own threshold. An explosion scene at progress 0.10 keeps the
        // normal skin, while a drone scene needs 0.25.
        boolean eligible = (scene.animation == DeathAnimationConfig.Animation.EXPLOSION && scene.progress() >= 0.12F)
                || (scene.animation == DeathAnimationConfig.Animation.BATCH01_DRONE_ELIMINATION
                && scene.progress() >= 0.25F);
        if (!eligible) {
            return;
        }

        cir.setReturnValue(class_2960.method_60655("deathanimation", "textures/entity/white_skin.png"));
    }
}
