// Stand-in for blaze3d's RenderPipeline so the mod can run without the game; not the real class.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2960;

/**
 * A description of how geometry is drawn: shaders, depth test, blending, vertex format, samplers and
 * uniforms. Nothing reaches a GPU; the description is kept so it can be read back and copied.
 */
public final class RenderPipeline {
    private final class_2960 location;
    private final class_2960 vertexShader;
    private final class_2960 fragmentShader;
    private final boolean cull;
    private final DepthTestFunction depthTestFunction;
    private final boolean depthWrite;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final Optional<BlendFunction> blendFunction;
    private final List<String> samplers;
    private final List<UniformDescription> uniforms;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.cull = builder.cull;
        this.depthTestFunction = builder.depthTestFunction;
        this.depthWrite = builder.depthWrite;
        this.vertexFormat = builder.vertexFormat;
        this.vertexFormatMode = builder.vertexFormatMode;
        this.blendFunction = Optional.ofNullable(builder.blendFunction);
        this.samplers = List.copyOf(builder.samplers);
        this.uniforms = List.copyOf(builder.uniforms);
    }

    /** A builder that starts from the settings of the given snippets, later ones winning. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            snippet.applyTo(builder);
        }
        return builder;
    }

    public DepthTestFunction getDepthTestFunction() {
        return depthTestFunction;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return vertexFormatMode;
    }

    public Optional<BlendFunction> getBlendFunction() {
        return blendFunction;
    }

    public List<String> getSamplers() {
        return samplers;
    }

    public List<UniformDescription> getUniforms() {
        return uniforms;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + ", vertex " + vertexShader + ", fragment " + fragmentShader
                + (cull ? "" : ", no cull") + ", depth " + depthTestFunction + (depthWrite ? " written" : "")
                + ", " + vertexFormat + " " + vertexFormatMode + blendFunction.map(blend -> ", blend " + blend).orElse("")
                + ", samplers " + samplers + ", uniforms " + uniforms + "]";
    }

    /** A shared group of settings that several pipelines start from. */
    public static final class Snippet {
        private final Builder settings;

        /**
         * This stub keeps the given builder itself, so later changes to that builder reach
         * builders started from the snippet afterwards; the game's snippets are fixed values.
         */
        public Snippet(Builder settings) {
            this.settings = settings;
        }

        void applyTo(Builder builder) {
            builder.copyFrom(settings);
        }
    }

    public static final class Builder {
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private boolean cull = true;
        private DepthTestFunction depthTestFunction = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private boolean depthWrite = true;
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode = VertexFormat.Mode.QUADS;
        private BlendFunction blendFunction;
        private final List<String> samplers = new ArrayList<>();
        private final List<UniformDescription> uniforms = new ArrayList<>();

        private Builder() {
        }

        /**
         * Unlike the game, whose snippets leave unset settings empty so an earlier snippet's value
         * survives, this stub always copies cull, depth test, depth write and vertex mode. So
         * builder(a, b), where a turns culling off and b leaves it at the default true, ends with
         * culling on.
         */
        private void copyFrom(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            cull = other.cull;
            depthTestFunction = other.depthTestFunction;
            depthWrite = other.depthWrite;
            if (other.vertexFormat != null) vertexFormat = other.vertexFormat;
            vertexFormatMode = other.vertexFormatMode;
            if (other.blendFunction != null) blendFunction = other.blendFunction;
            samplers.addAll(other.samplers);
            uniforms.addAll(other.uniforms);
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(class_2960 shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(class_2960 shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction function) {
            this.depthTestFunction = function;
            return this;
        }

        public Builder withDepthWrite(boolean depthWrite) {
            this.depthWrite = depthWrite;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blendFunction = blend;
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new UniformDescription(name, type));
            return this;
        }

        /** The pipeline; it needs a location, both shaders and a vertex format. */
        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null || vertexFormat == null) {
                throw new IllegalStateException("A render pipeline needs a location, shaders and a vertex format");
            }
            return new RenderPipeline(this);
        }
    }

    /** How a fragment's depth is compared with the stored one. */
    public enum DepthTestFunction {
        NO_DEPTH_TEST,
        EQUAL_DEPTH_TEST,
        LEQUAL_DEPTH_TEST,
        LESS_DEPTH_TEST,
        GREATER_DEPTH_TEST
    }

    /** How drawn colours mix with the stored ones. */
    public enum BlendFunction {
        TRANSLUCENT,
        ADDITIVE,
        LIGHTNING
    }

    /** The kind of value a uniform holds. */
    public enum UniformType {
        UNIFORM_BUFFER,
        TEXEL_BUFFER
    }

    public record UniformDescription(String name, UniformType type) {
    }

    /** The attributes of each vertex, named as a whole (e.g. "position_color_tex_overlay_light_normal"). */
    public record VertexFormat(String name) {
        /** How vertices group into primitives. */
        public enum Mode {
            LINES,
            TRIANGLES,
            QUADS
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
