/*
 * These hooks on the living-entity renderer let death avatars and dying players draw through their
 * scenes. During state extraction (method_62355) they prepare gold equipment first. Afterwards
 * they reset two state fields, pin a finished gold statue's age and force full light. During
 * submission (method_4054) they swap in the gold collector and decide visibility. Around
 * method_4058 they zero the death timer and apply the scene root, using two unique fields to
 * restore the timer on return. For the color and render-type results, calendar skeletons take
 * precedence over player actors, which take precedence over ordinary scenes.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.AnimationCatalog;
import com.prirenex.deathanimation.client.CalendarAgeOut;
import com.prirenex.deathanimation.client.DeathAnimationConfig;
import com.prirenex.deathanimation.client.DeathAvatar;
import com.prirenex.deathanimation.client.DeathEffectController;
import com.prirenex.deathanimation.client.DeathScene;
import com.prirenex.deathanimation.client.DeathSceneRenderer;
import com.prirenex.deathanimation.client.GoldMaterial;
import com.prirenex.deathanimation.client.GoldStatue;
import com.prirenex.deathanimation.client.HangingRagdoll;
import com.prirenex.deathanimation.client.Kamehameha;
import com.prirenex.deathanimation.client.PlayerActors;
import com.prirenex.deathanimation.client.PlayerDeathDetection;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin {
    /**
     * Shadowed texture lookup, used to build translucent render types from the state's own
     * texture.
     */
    @Shadow
    public abstract class_2960 method_3885(class_10042 state);

    /**
     * Death timer value saved by the pose hook while field_53449 is zeroed for the vanilla
     * transform.
     */
    @Unique
    private float deathanimations$timer;

    /**
     * State whose timer was zeroed. The restore hook writes back only to this same state, then
     * nulls the field so a later state is left alone.
     */
    @Unique
    private class_10042 deathanimations$modified;

    /**
     * Wraps the collector before method_4054 runs. GoldMaterial decides from the state's scene,
     * possibly null, what everything the body submits goes through.
     */
    @ModifyVariable(method = "method_4054", at = @At("HEAD"), argsOnly = true)
    private class_11659 deathanimations$goldMaterial(class_11659 original, class_10042 state,
            class_4587 poses, class_11659 collector, class_12075 camera) {
        return GoldMaterial.collector(DeathEffectController.sceneFor(state), original);
    }

    @Inject(method = "method_62355", at = @At("HEAD"))
    private void deathanimations$goldEquipment(class_1309 entity, class_10042 state, float tickDelta, CallbackInfo ci) {
        // Only death avatars whose scene has a gold statue are touched, and this runs before
        // vanilla extraction fills the state.
        if (entity instanceof DeathAvatar corpse) {
            DeathScene scene = DeathEffectController.sceneForAvatar(corpse);
            if (scene != null && scene.gold() != null) {
                scene.gold().prepareEquipment();
            }
        }
    }

    /**
     * Replaces the culling bounds of death avatars with the bounds of their
     * actor or scene, which move with the animated body.
     */
    @Inject(method = "method_62463", at = @At("RETURN"), cancellable = true)
    private void deathanimations$movingBounds(class_1309 entity,
                                              CallbackInfoReturnable<class_238> cir) {
        // Actor bindings take precedence over scene bounds. Avatars with neither keep the vanilla
        // box.
        if (entity instanceof DeathAvatar corpse) {
            PlayerActors.Binding bound = PlayerActors.forEntity(corpse);
            if (bound != null) {
                cir.setReturnValue(PlayerActors.bounds(bound));
                return;
            }
            DeathScene scene = DeathEffectController.sceneForAvatar(corpse);
            if (scene != null) {
                cir.setReturnValue(scene.renderBounds());
            }
        }
    }

    @Inject(method = "method_62355", at = @At("TAIL"))
    private void deathanimations$cleanSnapshot(class_1309 entity, class_10042 state, float tickDelta, CallbackInfo ci) {
        // A TAIL hook, so these writes override whatever vanilla extraction put into the state.
        if (entity instanceof DeathAvatar) {
            state.field_53337 = null;
            state.field_53460 = false;
            DeathScene scene = DeathEffectController.sceneFor(state);
            if (scene != null && scene.gold() != null && scene.age >= GoldStatue.FULL) {
                // Freeze the gold statue's age once it reaches its final pose.
                state.field_53328 = GoldStatue.FULL;
            }
            // Render the drone elimination at full brightness from a quarter of the way in.
            if (scene != null && scene.animation == DeathAnimationConfig.Animation.BATCH01_DRONE_ELIMINATION
                    && scene.progress() >= 0.25F) {
                // 0x00F0_00F0 packs block light and sky light as 240 each, the maximum in both
                // 16-bit halves. The Kamehameha branch below writes the same value.
                state.field_61820 = 0x00F0_00F0;
            }
            // Render the body at full brightness once the blast has fired.
            if (scene != null && Kamehameha.supports(scene) && scene.progress() >= Kamehameha.HIT) {
                state.field_61820 = 0x00F0_00F0;
            }
        }
    }

    /**
     * Decides whether the original body is drawn, hiding shadows where asked
     * and submitting scene props.
     */
    @Inject(method = "method_4054", at = @At("HEAD"), cancellable = true)
    private void deathanimations$visibility(class_10042 state, class_4587 poses,
            class_11659 collector, class_12075 camera, CallbackInfo ci) {
        // Player-actor states bypass the scene path. Each time, field_61822 (the field the
        // hideCorpseShadows option clears) and the field_61823 list are reset. The body is
        // cancelled only when the actor is not visible.
        PlayerActors.Binding bound = PlayerActors.forState(state);
        if (bound != null) {
            state.field_61822 = 0;
            state.field_61823.clear();
            if (!PlayerActors.visible(bound)) {
                ci.cancel();
            }
            return;
        }
        DeathScene scene = DeathEffectController.sceneFor(state);
        // Tested before the null scene check, so hidesOriginal can hide a state that has no scene.
        if (DeathEffectController.hidesOriginal(state)) {
            state.field_61822 = 0;
            ci.cancel();
            return;
        }
        if (scene == null) {
            return;
        }
        // Reached only for states that have a scene and are not hidden by hidesOriginal.
        PlayerDeathDetection.renderReached(scene);
        // Hanging-ragdoll scenes are also animated here at submit time via animate, separately
        // from the once-per-frame animateFrame call in the level renderer hook.
        if (HangingRagdoll.supports(scene.animation)) {
            AnimationCatalog.animate(scene);
        }
        if (scene.gui || HangingRagdoll.supports(scene.animation)) {
            DeathSceneRenderer.submitPreviewProps(scene, poses, collector, camera);
        }
        if (DeathAnimationConfig.INSTANCE.hideCorpseShadows) {
            state.field_61822 = 0;
        }
        // Props and shadow clearing above still happen when the body itself is cancelled.
        if (!scene.bodyVisible()) {
            ci.cancel();
        }
    }

    /**
     * Suppresses the vanilla death tilt and applies the scene's root transform.
     *
     * @see #deathanimations$restore
     */
    @Inject(method = "method_4058", at = @At("HEAD"))
    private void deathanimations$pose(class_10042 state, class_4587 poses,
            float bodyYaw, float roll, CallbackInfo ci) {
        PlayerActors.Binding bound = PlayerActors.forState(state);
        if (bound != null) {
            // The actor supplies the whole body transform.
            PlayerActors.transform(bound, poses);
            // Returning before the timer save means actor states keep field_53449, and the restore
            // hook leaves them alone.
            return;
        }
        DeathScene scene = DeathEffectController.sceneFor(state);
        // With the "none" animation enabled, dying players skip the vanilla death tilt.
        boolean noMotion = state instanceof class_10055 && DeathAnimationConfig.INSTANCE.enabled
                && DeathAnimationConfig.INSTANCE.isEnabled(DeathAnimationConfig.Animation.NONE)
                && state.field_53449 > 0F;
        // Example: a dying player with field_53449 at 0.4, the none animation enabled and no scene
        // gets the timer zeroed but no root transform.
        if (scene == null && !noMotion) {
            return;
        }

        // Saving the state and timer before zeroing lets the RETURN hook put the value back, so
        // only the work inside method_4058 sees zero.
        deathanimations$modified = state;
        deathanimations$timer = state.field_53449;
        state.field_53449 = 0F;

        if (scene != null) {
            DeathScene.Root root = scene.root();
            // The stack becomes translate(root), translate(pivotY), yaw, pitch, roll,
            // translate(-pivotY), scale. Rotation therefore happens about the point pivotY above
            // the root, and scale acts in local space before that rotation.
            poses.method_46416(root.x(), root.y(), root.z());
            poses.method_46416(0F, root.pivotY(), 0F);
            poses.method_22907(class_7833.field_40716.rotationDegrees(root.yaw()));
            poses.method_22907(class_7833.field_40714.rotationDegrees(root.pitch()));
            poses.method_22907(class_7833.field_40718.rotationDegrees(root.roll()));
            poses.method_46416(0F, -root.pivotY(), 0F);
            poses.method_22905(root.sx(), root.sy(), root.sz());
        }
    }

    @Inject(method = "method_4058", at = @At("RETURN"))
    private void deathanimations$restore(class_10042 state, class_4587 poses,
            float bodyYaw, float roll, CallbackInfo ci) {
        // This identity check skips states this hook never zeroed, such as ones with no scene
        // outside the no-motion case.
        if (deathanimations$modified == state) {
            state.field_53449 = deathanimations$timer;
            deathanimations$modified = null;
        }
    }

    @Inject(method = "method_62484", at = @At("RETURN"), cancellable = true)
    private void deathanimations$color(class_10042 state, CallbackInfoReturnable<Integer> cir) {
        // Precedence is calendar skeleton first, then actor, then scene tint. A state with none of
        // these keeps the vanilla color.
        DeathScene calendar = CalendarAgeOut.skeletonScene(state);
        if (calendar != null) {
            cir.setReturnValue(CalendarAgeOut.skeletonTint(calendar));
            return;
        }
        PlayerActors.Binding bound = PlayerActors.forState(state);
        if (bound != null) {
            cir.setReturnValue(PlayerActors.tint(bound));
            return;
        }
        DeathScene scene = DeathEffectController.sceneFor(state);
        if (scene != null) {
            cir.setReturnValue(scene.tint());
        }
    }

    @Inject(method = "method_24302", at = @At("RETURN"), cancellable = true)
    private void deathanimations$transparency(class_10042 state, boolean visible, boolean translucent,
            boolean outline, CallbackInfoReturnable<class_1921> cir) {
        // Uses the same precedence as the color hook, so tinted skeleton and actor states always
        // get the translucent type.
        if (CalendarAgeOut.skeletonScene(state) != null) {
            cir.setReturnValue(class_12249.method_76000(method_3885(state)));
            return;
        }
        PlayerActors.Binding bound = PlayerActors.forState(state);
        if (bound != null) {
            cir.setReturnValue(class_12249.method_76000(method_3885(state)));
            return;
        }
        DeathScene view = DeathEffectController.sceneFor(state);
        // Any alpha below 255, one of the four named animations, or a catalog recipe with a limb
        // track whose visibleUntil is at most 1 selects the translucent type. For example, one
        // limb visible until 0.8 forces it for the whole scene. A fully opaque scene otherwise
        // keeps the vanilla type.
        if (view != null && (view.tint() >>> 24 < 255
                || view.animation == DeathAnimationConfig.Animation.ENDER
                || view.animation == DeathAnimationConfig.Animation.DUST
                || view.animation == DeathAnimationConfig.Animation.TOTEM
                || view.animation == DeathAnimationConfig.Animation.PILOT_CALENDAR
                || (AnimationCatalog.contains(view.animation)
                && AnimationCatalog.recipe(view.animation).limbs() != null
                && AnimationCatalog.recipe(view.animation).limbs().stream()
                .anyMatch(track -> track.visibleUntil() <= 1F)))) {
            // Scenes that fade or hide parts of the body need a translucent render type.
            cir.setReturnValue(class_12249.method_76000(method_3885(state)));
        }
    }

    /**
     * Overrides the overlay of dying players: a white flash after the blast,
     * otherwise no red hurt tint while a scene runs or when it is disabled.
     */
    @Inject(method = "method_23622", at = @At("RETURN"), cancellable = true)
    private static void deathanimations$overlay(class_10042 state, float damage,
                                                CallbackInfoReturnable<Integer> cir) {
        // Only class_10055 states are touched. Other entities keep the vanilla overlay.
        if (!(state instanceof class_10055)) {
            return;
        }
        DeathScene scene = DeathEffectController.sceneFor(state);
        // Checked first because the branch below would also match here, since the scene is not
        // null.
        if (scene != null && Kamehameha.supports(scene) && scene.progress() >= Kamehameha.HIT) {
            cir.setReturnValue(class_4608.method_23625(
                    class_4608.method_23210(0.85F), class_4608.method_23212(false)));
            return;
        }
        // Either a running scene, or a dying state (field_53449 above zero) with redDeathTint off,
        // gets field_21444 in place of the red tint. Otherwise vanilla is kept.
        if (DeathEffectController.sceneFor(state) != null
                || (state.field_53449 > 0F && !DeathAnimationConfig.INSTANCE.redDeathTint)) {
            cir.setReturnValue(class_4608.field_21444);
        }
    }
}
