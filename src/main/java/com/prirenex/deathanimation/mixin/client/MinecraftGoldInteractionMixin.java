/*
 * Lets death-scene minigames and the gold, sand and acrobatics interactions take the player's
 * attack input. The method_1508 hook asks the shell game to handle input and stores the result.
 * The method_1590 hook is cancelled while that result is true. At the head of method_1536 the
 * interactions are tried in fixed order, and the first that succeeds makes the method return false
 * without running.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.DeathEffectController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftGoldInteractionMixin {
    /**
     * Carries the shell-game result from the method_1508 hook to the method_1590 hook. It stays
     * set until the next method_1508 call overwrites it.
     */
    @Unique
    private boolean deathanimations$shellGuessConsumed;

    @Inject(method = "method_1508", at = @At("HEAD"))
    private void deathanimations$readShellGuess(CallbackInfo ci) {
        // Remembers whether the shell game took this tick's input.
        deathanimations$shellGuessConsumed = DeathEffectController.handleShellGameInput((class_310) (Object) this);
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void deathanimations$consumeShellAttack(boolean continued, CallbackInfo ci) {
        // The shell game used the click, so no attack follows.
        if (deathanimations$shellGuessConsumed) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void deathanimations$hitGoldStatue(CallbackInfoReturnable<Boolean> cir) {
        class_310 client = (class_310) (Object) this;
        // The chain short-circuits, so later interactions are not tried once one succeeds. A null
        // field_1724 skips them all and vanilla runs.
        if (client.field_1724 != null && DeathEffectController.interactShellGame(client.field_1724)) {
            cir.setReturnValue(false);
        } else if (client.field_1724 != null && DeathEffectController.claimClawPrize(client.field_1724)) {
            cir.setReturnValue(false);
        } else if (client.field_1724 != null && DeathEffectController.interactGold(client.field_1724)) {
            cir.setReturnValue(false);
        } else if (client.field_1724 != null && DeathEffectController.interactSand(client.field_1724)) {
            cir.setReturnValue(false);
        } else if (client.field_1724 != null && DeathEffectController.interactAcrobatics(client.field_1724)) {
            cir.setReturnValue(false);
        }
    }
}
