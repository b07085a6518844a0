// Stand-in for Fabric API's FabricDataGenerator so the mod can run without the game; not the real class.
// A pack collects providers; with none added it writes nothing.
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

public final class FabricDataGenerator {
    private final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    public List<Pack> packs() {
        return List.copyOf(packs);
    }

    public static final class Pack {
    }
}
