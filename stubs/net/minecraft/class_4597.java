// Stand-in for Minecraft's VertexConsumerProvider (class_4597) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out the vertex consumer that draws with a render type. */
@FunctionalInterface
public interface class_4597 {
    /** getBuffer */
    class_4588 method_73477(class_1921 type);

    /**
     * Stand-in for VertexConsumerProvider$Immediate: one recording consumer per render type, kept in the
     * order the types were first asked for, so a run can read what was drawn with each.
     */
    class class_4598 implements class_4597 {
        private final Map<class_1921, class_4588.Recording> buffers = new LinkedHashMap<>();

        @Override
        public class_4588.Recording method_73477(class_1921 type) {
            // Unlike the game's Immediate, buffers are never drawn or cleared here; recordings
            // accumulate.
            return buffers.computeIfAbsent(type, key -> new class_4588.Recording());
        }

        /** Host side: the consumers by render type. */
        public Map<class_1921, class_4588.Recording> buffers() {
            return Collections.unmodifiableMap(buffers);
        }

        /** Host side: the vertices drawn with every type together. */
        public int vertexCount() {
            int total = 0;
            for (class_4588.Recording buffer : buffers.values()) total += buffer.vertices();
            return total;
        }
    }
}
