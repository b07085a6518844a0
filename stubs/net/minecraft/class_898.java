// Stand-in for Minecraft's EntityRenderDispatcher (class_898) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives each entity its renderer: players the player renderer for their arm width, skeletons a humanoid
 * renderer, displays the renderer of their kind, anything else a renderer that draws only a name label.
 */
public class class_898 {
    private final class_1007 widePlayer = new class_1007(false);
    private final class_1007 slimPlayer = new class_1007(true);
    private final SkeletonRenderer skeleton = new SkeletonRenderer();
    private final class_8138.class_8139 blockDisplay = new class_8138.class_8139();
    private final class_8138.ItemDisplayRenderer itemDisplay = new class_8138.ItemDisplayRenderer();
    private final class_8138.TextDisplayRenderer textDisplay = new class_8138.TextDisplayRenderer();
    private final PlainRenderer plain = new PlainRenderer();

    public class_898() {
    }

    /**
     * getRenderer. The renderer is handed back with its state type widened to class_10017: the state it
     * makes with method_62425 is the one its method_3936 takes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends class_1297> class_897<? super E, class_10017> method_3953(E entity) {
        class_897 renderer;
        if (entity instanceof class_742 player) {
            renderer = player(player.method_52814());
        } else if (entity instanceof class_1613) {
            renderer = skeleton;
        } else if (entity instanceof class_8113.class_8115) {
            renderer = blockDisplay;
        } else if (entity instanceof class_8113.class_8122) {
            renderer = itemDisplay;
        } else if (entity instanceof class_8113.class_8123) {
            renderer = textDisplay;
        } else {
            renderer = plain;
        }
        return (class_897<? super E, class_10017>) renderer;
    }

    /** getRenderer for a render state (the GUI's entity pictures): a player's by its skin's arm width, as method_3953 does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_897<?, class_10017> getRenderer(class_10017 state) {
        if (!(state instanceof class_10055 player)) return (class_897) plain;
        return (class_897) player(player.skinTextures);
    }

    private class_1007 player(class_8685 skin) {
        return skin != null && skin.comp_1629() == class_7920.field_41122 ? slimPlayer : widePlayer;
    }

    /** Skeletons: the humanoid model with thin limbs on a 64x32 texture. */
    static final class SkeletonRenderer extends class_922<class_1613, class_10426, class_572<class_10426>> {
        private static final class_2960 TEXTURE = class_2960.method_60656("textures/entity/skeleton/skeleton.png");

        SkeletonRenderer() {
            super(new class_572<>(tree()), 0.5F);
            addFeature(new class_989<>(model));
        }

        private static class_630 tree() {
            Map<String, class_630> parts = new LinkedHashMap<>();
            class_630 hat = class_572.part(0, 0, 0, Map.of(), cube(32, 0, -4, -8, -4, 8, 8, 8, 0.5F, false));
            parts.put("head", class_572.part(0, 0, 0, Map.of("hat", hat), cube(0, 0, -4, -8, -4, 8, 8, 8, 0.0F, false)));
            parts.put("body", class_572.part(0, 0, 0, Map.of(), cube(16, 16, -4, 0, -2, 8, 12, 4, 0.0F, false)));
            parts.put("right_arm", class_572.part(-5, 2, 0, Map.of(), cube(40, 16, -1, -2, -1, 2, 12, 2, 0.0F, false)));
            parts.put("left_arm", class_572.part(5, 2, 0, Map.of(), cube(40, 16, -1, -2, -1, 2, 12, 2, 0.0F, true)));
            parts.put("right_leg", class_572.part(-2, 12, 0, Map.of(), cube(0, 16, -1, 0, -1, 2, 12, 2, 0.0F, false)));
            parts.put("left_leg", class_572.part(2, 12, 0, Map.of(), cube(0, 16, -1, 0, -1, 2, 12, 2, 0.0F, true)));
            return class_572.part(0, 0, 0, parts);
        }

        private static class_630.class_628 cube(int u, int v, float x, float y, float z, float sizeX, float sizeY,
                                                 float sizeZ, float dilation, boolean mirror) {
            return new class_630.class_628(u, v, x, y, z, sizeX, sizeY, sizeZ, dilation, mirror, 64, 32);
        }

        @Override
        public class_10426 createRenderState() {
            return new class_10426();
        }

        @Override
        public class_2960 method_3885(class_10426 state) {
            return TEXTURE;
        }
    }

    /** Entities with no model of their own: only their name label is drawn. */
    static final class PlainRenderer extends class_897<class_1297, class_10017> {
        PlainRenderer() {
            super(0.0F);
        }

        @Override
        public class_10017 createRenderState() {
            return new class_10017();
        }
    }
}
