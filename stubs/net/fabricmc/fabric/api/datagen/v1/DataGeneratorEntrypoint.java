// Stand-in for Fabric API's DataGeneratorEntrypoint so the mod can run without the game; not the real interface.
package net.fabricmc.fabric.api.datagen.v1;

public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
