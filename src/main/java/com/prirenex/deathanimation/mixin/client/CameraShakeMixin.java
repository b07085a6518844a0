/*
 * Adds a camera shake during the domino bridge collapse. After the camera's position is set, it
 * scans every death scene in the camera's level and asks DominoBridgeCollapse for its shake
 * vector. It keeps only the strongest one whose scene point lies within 12 blocks, and moves the
 * camera by that vector.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.DeathEffectController;
import com.prirenex.deathanimation.client.DeathScene;
import com.prirenex.deathanimation.client.DominoBridgeCollapse;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the domino bridge collapse's camera shake after the camera position is set.
 * Only the strongest shake from scenes in the same level within 12 blocks is applied.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraShakeMixin {
    /**
     * Shadowed so the injected code can call the camera's own position setter.
     */
    @Shadow
    protected abstract void method_19322(class_243 position);

    /**
     * Runs at TAIL, so the shake offsets the position that the normal setup has just computed.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void deathanimations$shakeOnDominoImpact(class_1937 level, class_1297 entity, boolean detached,
                                                     boolean mirror, float partialTick, CallbackInfo callback) {
        if (entity == null) {
            return;
        }

        class_4184 camera = (class_4184) (Object) this;
        class_243 cameraPosition = camera.method_71156();
        // The search starts from a zero vector and zero strength, so scenes whose shake is zero
        // are never picked.
        class_243 strongestShake = class_243.field_1353;
        double strongestSquared = 0.0D;
        for (DeathScene scene : DeathEffectController.scenes()) {
            if (scene.level != level) {
                continue;
            }
            class_243 shake = DominoBridgeCollapse.cameraShake(scene);
            double shakeSquared = shake.method_1027();
            // The cheap strength test comes first. The distance is squared, so 144 means 12. A
            // scene 13 blocks away is skipped even if its shake is the largest.
            if (shakeSquared <= strongestSquared
                    || cameraPosition.method_1028(scene.x, scene.floorY, scene.z) > 144.0D) {
                continue;
            }
            strongestSquared = shakeSquared;
            strongestShake = shake;
        }
        // When no scene qualified, the position is left untouched.
        if (strongestSquared <= 0.0D) {
            return;
        }
        method_19322(cameraPosition.method_1019(strongestShake));
    }
}
