// Stand-in for Fabric Loader's FabricLoader so the mod can run without the game; not the real class.
// The config folder is the system property fabric.configDir, else ./config.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath();
    }
}
