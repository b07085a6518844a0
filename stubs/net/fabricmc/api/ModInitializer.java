// Stand-in for Fabric Loader's ModInitializer so the mod can run without the game; not the real interface.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
