// Stand-in for Fabric API's HudElementRegistry so the mod can run without the game; not the real class.
// Elements are kept in order; the game draws them all each frame through render().
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(class_2960 id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element already registered: " + id);
        }
    }

    /** The registered elements in drawing order. */
    public static Map<class_2960, HudElement> elements() {
        return Collections.unmodifiableMap(ELEMENTS);
    }

    /** Draws every element, as the game's HUD does each frame. */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : ELEMENTS.values()) element.render(context, tickCounter);
    }
}
