// Stand-in for Mod Menu's ModMenuApi so the mod can run without the game; not the real interface.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
