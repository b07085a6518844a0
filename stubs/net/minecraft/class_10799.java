// Stand-in for Minecraft's RenderPipelines (class_10799) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game's render pipelines, each registered once. */
public final class class_10799 {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();
    private static final RenderPipeline.VertexFormat ENTITY_FORMAT =
            new RenderPipeline.VertexFormat("position_color_tex_overlay_light_normal");
    private static final RenderPipeline.VertexFormat GUI_FORMAT = new RenderPipeline.VertexFormat("position_tex_color");

    /** Textured entity geometry with alpha blending (entity translucent). */
    public static final RenderPipeline field_56906 = method_67887(entity("entity_translucent", false)
            .withBlend(RenderPipeline.BlendFunction.TRANSLUCENT).build());
    /** Textured GUI quads with alpha blending. */
    public static final RenderPipeline field_56883 = method_67887(RenderPipeline.builder()
            .withLocation(class_2960.method_60656("pipeline/gui_textured"))
            .withVertexShader(class_2960.method_60656("core/position_tex_color"))
            .withFragmentShader(class_2960.method_60656("core/position_tex_color"))
            .withSampler("Sampler0")
            .withUniform("Projection", RenderPipeline.UniformType.UNIFORM_BUFFER)
            .withBlend(RenderPipeline.BlendFunction.TRANSLUCENT)
            .withDepthTestFunction(RenderPipeline.DepthTestFunction.NO_DEPTH_TEST)
            .withDepthWrite(false)
            .withVertexFormat(GUI_FORMAT, RenderPipeline.VertexFormat.Mode.QUADS)
            .build());
    /** Textured entity geometry with alpha cut-out, drawn from both sides (used by class_12249). */
    static final RenderPipeline ENTITY_CUTOUT_NO_CULL = method_67887(entity("entity_cutout_no_cull", false).build());
    /** The inner and outer parts of a beacon beam (used by class_12249). */
    static final RenderPipeline BEACON_BEAM_OPAQUE = method_67887(entity("beacon_beam_opaque", true).build());
    static final RenderPipeline BEACON_BEAM_TRANSLUCENT = method_67887(entity("beacon_beam_translucent", true)
            .withBlend(RenderPipeline.BlendFunction.TRANSLUCENT).withDepthWrite(false).build());

    private class_10799() {
    }

    private static RenderPipeline.Builder entity(String name, boolean cull) {
        return RenderPipeline.builder()
                .withLocation(class_2960.method_60656("pipeline/" + name))
                .withVertexShader(class_2960.method_60656("core/entity"))
                .withFragmentShader(class_2960.method_60656("core/entity"))
                .withSampler("Sampler0")
                .withSampler("Sampler1")
                .withSampler("Sampler2")
                .withUniform("DynamicTransforms", RenderPipeline.UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", RenderPipeline.UniformType.UNIFORM_BUFFER)
                .withUniform("Lighting", RenderPipeline.UniformType.UNIFORM_BUFFER)
                .withCull(cull)
                .withVertexFormat(ENTITY_FORMAT, RenderPipeline.VertexFormat.Mode.QUADS);
    }

    /** register: keeps the pipeline in the registry and hands it back. */
    private static RenderPipeline method_67887(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
        return pipeline;
    }

    /** Host side: every pipeline registered so far, the game's and the mod's. */
    public static List<RenderPipeline> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
