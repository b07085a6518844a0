// Stand-in for Fabric Loader's ClientModInitializer so the mod can run without the game; not the real interface.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
