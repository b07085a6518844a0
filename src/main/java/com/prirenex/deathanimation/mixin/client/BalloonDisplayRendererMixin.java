/*
 * Lets balloon display props fade out. After each prop's render state is extracted, its opacity
 * from BalloonFarewell is stored against that state. When that state is submitted, the normal draw
 * is replaced by drawing the same model through vertices that carry the opacity. States with no
 * stored opacity render untouched.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.BalloonFarewell;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10003;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_778;
import net.minecraft.class_8113;
import net.minecraft.class_8138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fades balloon display props: records the farewell opacity per render state
 * and, when one is present, replaces the normal submit with a draw of the same
 * model through fading vertices.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_8138.class_8139.class)
public abstract class BalloonDisplayRendererMixin {
    /**
     * A weak-keyed map, so entries disappear once a render state is no longer referenced
     * elsewhere.
     */
    @Unique
    private final Map<class_10003, Float> deathanimations$balloonAlpha = new WeakHashMap<>();

    /**
     * Records the farewell opacity for the prop whose state was just extracted, or clears a stale one.
     */
    @Inject(method = "method_62407", at = @At("TAIL"))
    private void deathanimations$captureFade(class_8113.class_8115 prop, class_10003 state, float partialTick,
                                             CallbackInfo callback) {
        // A null opacity removes the entry, so a reused state object does not keep fading after
        // its prop stops.
        Float alpha = BalloonFarewell.propAlpha(prop);
        if (alpha == null) {
            deathanimations$balloonAlpha.remove(state);
        } else {
            deathanimations$balloonAlpha.put(state, alpha);
        }
    }

    @Inject(method = "method_49054", at = @At("HEAD"), cancellable = true)
    private void deathanimations$fadeBalloon(class_10003 renderState, class_4587 poseStack,
                                             class_11659 submitNodeCollector, int light, float partialTick,
                                             CallbackInfo callback) {
        // Reads the opacity that captureFade stored for this exact state during extraction.
        Float alpha = deathanimations$balloonAlpha.get(renderState);
        if (alpha == null) {
            return;
        }
        // From here on the vanilla submit never runs. Even an opacity of 0, or a state missing
        // field_53273, ends up drawing nothing at all.
        callback.cancel();
        if (alpha <= 0.0F || renderState.field_53273 == null) {
            return;
        }
        // The model is fetched fresh from the client for the state's field_53273.comp_1319() on
        // every submit.
        class_1087 sharedBalloon = class_310.method_1551().method_1541()
                .method_3349(renderState.field_53273.comp_1319());
        // Draws with white tint and the passed light. FadingVertices wraps the collector's
        // vertices with the stored opacity.
        submitNodeCollector.method_73483(poseStack, class_12249.method_76000(class_1059.field_5275),
                (pose, vertices) -> class_778.method_3367(pose,
                        new BalloonFarewell.FadingVertices(vertices, alpha), sharedBalloon, 1.0F, 1.0F, 1.0F,
                        light, class_4608.field_21444));
    }
}
