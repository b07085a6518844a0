/*
 * Runs at the head of the level renderer's method_72917 and advances each scene from
 * DeathEffectController.scenes() by one animation frame.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.AnimationCatalog;
import com.prirenex.deathanimation.client.DeathEffectController;
import com.prirenex.deathanimation.client.DeathScene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Samples the animation of every active scene once per rendered frame.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class LevelRendererMixin {
    /**
     * Sampling here happens once per call, however many times a scene's body is submitted
     * afterwards.
     */
    @Inject(method = "method_72917", at = @At("HEAD"))
    private void deathanimations$sampleFrame(CallbackInfo ci) {
        for (DeathScene scene : DeathEffectController.scenes()) {
            AnimationCatalog.animateFrame(scene);
        }
    }
}
