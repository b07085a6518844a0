// Stand-in for Minecraft's BlockRenderManager (class_776) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Gives each block state its model, made once from the block's shape. */
public class class_776 {
    private final Map<class_2680, class_1087> models = new HashMap<>();

    public class_776() {
    }

    /** getModel: the boxes of the block's shape (a full cube when it has none), nothing for air */
    public class_1087 method_3349(class_2680 state) {
        return models.computeIfAbsent(state, key -> {
            if (key.method_26215()) return class_1087.of(List.of());
            List<class_238> boxes = key.method_26220(null, null).method_1090();
            return class_1087.of(boxes.isEmpty() ? List.of(new class_238(0, 0, 0, 1, 1, 1)) : boxes);
        });
    }
}
