// Stand-in for Minecraft's client.network.ClientPlayNetworkHandler (class_634) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The client's connection: the tab list, and the game's own handling of the packets whose handlers the mod
 * hooks (the host calls a handler here and the mod's hook next to it, as the game would).
 */
public class class_634 {
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();

    /** Host side: an open connection with an empty tab list. */
    public class_634() {
    }

    /** Host side: puts an entry in the tab list (replacing the one for the same profile). */
    public void addPlayerListEntry(class_640 entry) {
        playerList.put(entry.method_2966().id(), entry);
    }

    /** getPlayerListEntry */
    public class_640 method_2871(UUID id) {
        return playerList.get(id);
    }

    /** getPlayerList */
    public Collection<class_640> method_2880() {
        return Collections.unmodifiableCollection(playerList.values());
    }

    /** onPlayerList: applies the game mode updates to the listed players */
    public void method_11113(class_2703 packet) {
        if (!packet.method_46327().contains(class_2703.class_5893.field_29137)) return;
        for (class_2703.class_2705 entry : packet.method_46329()) {
            class_640 listed = playerList.get(entry.comp_1106());
            if (listed != null) listed.method_2963(entry.comp_1110());
        }
    }

    /** onPlayerRemove: takes the players off the tab list */
    public void method_45725(class_7828 packet) {
        for (UUID id : packet.comp_1105()) playerList.remove(id);
    }

    /** onEntityDamage: the damaged entity remembers the damage source */
    public void method_49034(class_8143 packet) {
        class_638 level = class_310.method_1551().field_1687;
        if (level != null && level.method_8469(packet.comp_1267()) instanceof class_1309 victim) {
            victim.damagedBy(packet.method_49071(level));
        }
    }

    /** onHealthUpdate: the client's player takes the health */
    public void method_11122(class_2749 packet) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) player.method_6033(packet.method_11833());
    }

    /** onEntitiesDestroy: the entities leave the level */
    public void method_11095(class_2716 packet) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        for (int id : packet.method_36548()) {
            class_1297 entity = level.method_8469(id);
            if (entity != null) entity.method_31472();
        }
    }
}
