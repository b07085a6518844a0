// Stand-in for Minecraft's network.packet.s2c.play.EntitiesDestroyS2CPacket (class_2716) so the mod can run without the game; not the real class.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/** The entities with these ids leave the client's level. */
public class class_2716 {
    private final IntList entityIds;

    public class_2716(int... entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    /** getEntityIds */
    public IntList method_36548() {
        return entityIds;
    }
}
