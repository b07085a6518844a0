/*
 * Wraps method_73000 of the model feature renderer. DeathBodyRig is set up from the submission's
 * comp_4505 and comp_4506 values at the head and cleared on return, so the rig holds data for one
 * submission at a time.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.DeathBodyRig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11661;
import net.minecraft.class_11683;
import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4618;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prepares the death body rig for each submitted model and clears it once
 * that model has been rendered.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11683.class)
public abstract class ModelFeatureRendererMixin {
    @Inject(method = "method_73000", at = @At("HEAD"))
    private void deathanimations$prepareRig(class_11661.class_11670<?> submit, class_1921 type,
                                            class_4588 vertices, class_4618 overlay,
                                            class_4597.class_4598 direct, CallbackInfo ci) {
        // Runs before vanilla draws the submission, so anything reading the rig during that draw
        // sees this model's data.
        DeathBodyRig.prepareForRender(submit.comp_4505(), submit.comp_4506());
    }

    @Inject(method = "method_73000", at = @At("RETURN"))
    private void deathanimations$clearRig(class_11661.class_11670<?> submit, class_1921 type,
                                          class_4588 vertices, class_4618 overlay,
                                          class_4597.class_4598 direct, CallbackInfo ci) {
        // Clearing on return keeps this model's rig data from applying to the next submission
        // drawn.
        DeathBodyRig.clear();
    }
}
