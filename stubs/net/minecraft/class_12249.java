// Stand-in for Minecraft's RenderTypes (class_12249) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's render types for textured entity-like geometry, one per texture (and kind), made once and
 * then shared. Which kind each factory makes is read from how the mod uses it.
 */
public final class class_12249 {
    private static final Map<String, class_1921> TYPES = new HashMap<>();

    private class_12249() {
    }

    private static class_1921 textured(String name, RenderPipeline pipeline, class_2960 texture, boolean sorted) {
        return TYPES.computeIfAbsent(name + "|" + texture, key -> {
            class_12247.class_12248 setup = class_12247.method_75927(pipeline)
                    .method_75934("Sampler0", texture)
                    .method_75928()
                    .method_75935();
            if (sorted) setup.method_75937();
            return class_1921.method_75940(name + "[" + texture + "]", setup.method_75938());
        });
    }

    /** entityTranslucent: blended, for geometry that fades */
    public static class_1921 method_76000(class_2960 texture) {
        return textured("entity_translucent", class_10799.field_56906, texture, true);
    }

    /** entityCutoutNoCull: opaque texels only, drawn from both sides */
    public static class_1921 method_75994(class_2960 texture) {
        return textured("entity_cutout_no_cull", class_10799.ENTITY_CUTOUT_NO_CULL, texture, false);
    }

    /** An opaque textured entity type (the mod draws painted and plain meshes with it). */
    public static class_1921 method_75990(class_2960 texture) {
        return textured("entity_cutout", class_10799.ENTITY_CUTOUT_NO_CULL, texture, false);
    }

    /** A blended textured entity type (the mod draws fading dust grains with it). */
    public static class_1921 method_75998(class_2960 texture) {
        return textured("entity_translucent_dust", class_10799.field_56906, texture, true);
    }

    /** beaconBeam: the opaque core, or the blended outer glow when translucent */
    public static class_1921 method_75988(class_2960 texture, boolean translucent) {
        return translucent
                ? textured("beacon_beam_translucent", class_10799.BEACON_BEAM_TRANSLUCENT, texture, true)
                : textured("beacon_beam", class_10799.BEACON_BEAM_OPAQUE, texture, false);
    }
}
