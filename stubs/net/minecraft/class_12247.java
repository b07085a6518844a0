// Stand-in for Minecraft's RenderSetup (class_12247) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a render type draws with: a pipeline, textures bound to samplers, options and a buffer size. */
public class class_12247 {
    private final RenderPipeline pipeline;
    /** textures: sampler name to texture binding */
    private final Map<String, class_12338> field_63987;
    private final boolean lightmap;
    private final boolean overlay;
    private final boolean sortOnUpload;
    private final int bufferSize;

    private class_12247(class_12248 builder) {
        this.pipeline = builder.pipeline;
        this.field_63987 = Collections.unmodifiableMap(new LinkedHashMap<>(builder.textures));
        this.lightmap = builder.lightmap;
        this.overlay = builder.overlay;
        this.sortOnUpload = builder.sortOnUpload;
        this.bufferSize = builder.bufferSize;
    }

    /** builder: a setup drawn with the given pipeline */
    public static class_12248 method_75927(RenderPipeline pipeline) {
        return new class_12248(pipeline);
    }

    int bufferSize() {
        return bufferSize;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("RenderSetup[").append(pipeline);
        field_63987.forEach((sampler, binding) -> text.append(", ").append(sampler).append('=').append(binding.comp_5228()));
        if (lightmap) text.append(", lightmap");
        if (overlay) text.append(", overlay");
        if (sortOnUpload) text.append(", sorted");
        return text.append(", buffer ").append(bufferSize).append(']').toString();
    }

    /** Stand-in for RenderSetup's builder. */
    public static class class_12248 {
        private final RenderPipeline pipeline;
        private final Map<String, class_12338> textures = new LinkedHashMap<>();
        private boolean lightmap;
        private boolean overlay;
        private boolean sortOnUpload;
        private int bufferSize = 1536;

        private class_12248(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        /** withTexture: binds the texture to the named sampler */
        public class_12248 method_75934(String sampler, class_2960 texture) {
            textures.put(sampler, new class_12338(texture));
            return this;
        }

        /** useLightmap */
        public class_12248 method_75928() {
            lightmap = true;
            return this;
        }

        /** useOverlay */
        public class_12248 method_75935() {
            overlay = true;
            return this;
        }

        /** sortOnUpload */
        public class_12248 method_75937() {
            sortOnUpload = true;
            return this;
        }

        /** bufferSize */
        public class_12248 method_75929(int size) {
            bufferSize = size;
            return this;
        }

        /** createRenderSetup */
        public class_12247 method_75938() {
            return new class_12247(this);
        }
    }

    /** Stand-in for RenderSetup's texture binding: the texture a sampler reads. */
    public record class_12338(class_2960 comp_5228) {
    }
}
