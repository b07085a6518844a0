/*
 * Exposes class_10799's static method_67887, which registers a render pipeline and returns a
 * RenderPipeline.
 */
package com.prirenex.deathanimation.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Registers a custom render pipeline through the game's own pipeline registry. */
@Environment(EnvType.CLIENT)
@Mixin(class_10799.class)
public interface GoldPipelineAccess {
    /**
     * Mixin supplies a body that calls the target method. The AssertionError is only thrown if the
     * invoker was never applied.
     */
    @Invoker("method_67887")
    static RenderPipeline deathanimations$register(RenderPipeline pipeline) {
        throw new AssertionError();
    }
}
