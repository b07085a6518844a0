// Stand-in for Fabric API's KeyBindingHelper so the mod can run without the game; not the real class.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> MOD_KEYS = new ArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // Stores duplicates; Fabric throws on them.
        MOD_KEYS.add(keyBinding);
        return keyBinding;
    }

    /** The mappings registered so far, which the game adds to its options. */
    public static List<class_304> registered() {
        return List.copyOf(MOD_KEYS);
    }
}
