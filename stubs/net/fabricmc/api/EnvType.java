// Stand-in for Fabric Loader's EnvType so the mod can run without the game; not the real enum.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
