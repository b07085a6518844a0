// Stand-in for Minecraft's LivingEntityRenderer (class_922) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a living entity with its model: turns the body, tilts it over while dying, poses the model from
 * the state and submits it, then its features (held items).
 */
public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_3879<? super S>>
        extends class_897<T, S> {
    protected final M model;
    private final List<class_3887<S, M>> features = new ArrayList<>();

    protected class_922(M model, float shadowRadius) {
        super(shadowRadius);
        this.model = model;
    }

    /** getModel */
    public M method_4038() {
        return model;
    }

    protected final void addFeature(class_3887<S, M> feature) {
        features.add(feature);
    }

    /** getTexture: the texture the model is drawn with */
    public abstract class_2960 method_3885(S state);

    @Override
    public void method_62355(T entity, S state, float tickDelta) {
        super.method_62355(entity, state, tickDelta);
        float bodyYaw = lerpDegrees(tickDelta, entity.field_6220, entity.field_6283);
        state.bodyYaw = bodyYaw;
        state.relativeHeadYaw = wrapDegrees(lerpDegrees(tickDelta, entity.field_6259, entity.field_6241) - bodyYaw);
        state.pitch = entity.field_6004 + (entity.method_36455() - entity.field_6004) * tickDelta;
        state.limbSwingAnimationProgress = entity.field_42108.method_48572(tickDelta);
        state.limbSwingAmplitude = entity.field_42108.method_48570(tickDelta);
        state.field_53449 = entity.field_6213 > 0 ? entity.field_6213 + tickDelta : 0.0F;
        // The stand-in's entities keep no hurt timer, so the hurt tint shows only while dying.
        state.field_53460 = false;
        state.invisible = entity.method_5767();
        if (state instanceof class_10426 armed) {
            class_1306 mainArm = entity.method_6068();
            armed.field_55303 = mainArm;
            class_1799 main = entity.method_6118(class_1304.field_6173);
            class_1799 off = entity.method_6118(class_1304.field_6171);
            armed.rightHandStack = mainArm == class_1306.field_6183 ? main : off;
            armed.leftHandStack = mainArm == class_1306.field_6183 ? off : main;
            armed.rightHandItem.update(armed.rightHandStack, class_811.field_4320);
            armed.leftHandItem.update(armed.leftHandStack, class_811.field_4323);
        }
    }

    @Override
    public void method_3936(S state, class_4587 poses, class_11659 collector, class_12075 camera) {
        method_4054(state, poses, collector, camera);
    }

    /** getBoundingBox: living entities are culled by their own box too */
    @Override
    protected class_238 method_62463(T entity) {
        return super.method_62463(entity);
    }

    /** render: the body and features, then the name label */
    public void method_4054(S state, class_4587 poses, class_11659 collector, class_12075 camera) {
        poses.method_22903();
        method_4058(state, poses, state.bodyYaw, 1.0F);
        // Models are built with +Y down and face -Z; turn them upright, then stand them on the ground.
        poses.method_22905(-1.0F, -1.0F, 1.0F);
        scale(state, poses);
        poses.method_46416(0.0F, -1.501F, 0.0F);
        class_1921 type = method_24302(state, !state.invisible, false, false);
        if (type != null) {
            collector.submitModel(model, state, poses, type, state.field_61820, method_23622(state, 0.0F),
                    method_62484(state), null, 0);
        }
        if (!state.invisible) {
            for (class_3887<S, M> feature : features) feature.submit(poses, collector, state.field_61820, state);
        }
        poses.method_22909();
        super.method_3936(state, poses, collector, camera);
    }

    /** Kinds scale their model here (players are drawn at 15/16). */
    protected void scale(S state, class_4587 poses) {
    }

    /** setupTransforms: turns the body to its yaw and, while dying, tips it onto its side */
    protected void method_4058(S state, class_4587 poses, float bodyYaw, float scale) {
        poses.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
        if (state.field_53449 > 0.0F) {
            // Falls quickly at first, lying flat after about 13 ticks.
            float fall = Math.min(1.0F, (float) Math.sqrt(Math.max(0.0F, state.field_53449 - 1.0F) / 12.5F));
            poses.method_22907(class_7833.field_40718.rotationDegrees(fall * 90.0F));
        }
    }

    /** getMixColor: the ARGB colour the model is multiplied by */
    protected int method_62484(S state) {
        return -1;
    }

    /** getRenderLayer: cut-out when the body shows, blended when translucent, none when invisible */
    protected class_1921 method_24302(S state, boolean showBody, boolean translucent, boolean showOutline) {
        class_2960 texture = method_3885(state);
        if (translucent) return class_12249.method_76000(texture);
        // showOutline is ignored here, so a hidden body always gets no layer; in the game an
        // invisible entity that glows gets an outline layer instead.
        return showBody ? class_12249.method_75994(texture) : null;
    }

    /** getOverlay: the white flash and the red tint of hurt or dying entities */
    public static int method_23622(class_10042 state, float whiteOverlayProgress) {
        return class_4608.method_23625(class_4608.method_23210(whiteOverlayProgress),
                class_4608.method_23212(state.field_53460 || state.field_53449 > 0.0F));
    }

    private static float lerpDegrees(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
