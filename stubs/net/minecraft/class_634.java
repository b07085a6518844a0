// Stand-in for Minecraft's client.network.ClientPlayNetworkHandler (class_634) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The client's connection: the tab list, and the game's own handling of the packets whose handlers the mod
 * hooks (the host hands each packet to its handler here, as the game's connection does).
 */
public class class_634 {
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    /** Host side: the title and subtitle last shown (the game's HUD draws them). */
    public class_2561 title, subtitle;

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
        // The game also handles adding players, latency, display names and listing; only game mode
        // updates are applied here.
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

    /** onTitle: shows the title */
    public void method_34083(class_5904 packet) {
        title = packet.comp_2281();
    }

    /** onSubtitle: shows the subtitle */
    public void method_34082(class_5903 packet) {
        subtitle = packet.comp_2280();
    }

    /** onOverlayMessage: shows the text on the action bar */
    public void method_34076(class_5894 packet) {
        class_310.method_1551().field_1724.method_7353(packet.comp_2279(), true);
    }

    /** onGameMessage: shows the system message in the chat */
    public void method_43596(class_7439 packet) {
        class_310.method_1551().field_1724.method_7353(packet.comp_763(), false);
    }

    /** onScoreboardScoreUpdate: the stand-in keeps no scoreboard */
    public void method_11118(class_2757 packet) {
    }

    /** onScoreboardObjectiveUpdate: the stand-in keeps no scoreboard */
    public void method_11144(class_2751 packet) {
    }

    /** onDamageTilt: the stand-in's entities keep no hurt animation */
    public void method_48295(class_8043 packet) {
    }

    /** onGameStateChange: a game mode change sets the local player's game mode */
    public void method_11085(class_2668 packet) {
        if (packet.method_11491() == class_2668.field_25648) {
            class_310.method_1551().field_1761.gameMode = class_1934.method_8384((int) packet.method_11492());
        }
    }

    /** onEntityStatus: the stand-in's entities show no effect for a status (death, totem) */
    public void method_11148(class_2663 packet) {
    }

    /** onDeathMessage: the stand-in has no death screen to open */
    public void method_34075(class_5892 packet) {
    }

    /** onEntityTrackerUpdate: the entity takes the tracked health */
    public void method_11093(class_2739 packet) {
        class_638 level = class_310.method_1551().field_1687;
        if (level != null && level.method_8469(packet.comp_1127()) instanceof class_1309 living) {
            living.method_6033(packet.health());
        }
    }

    /** onPlayerRespawn: the local player lives again at full health (the stand-in keeps its player and level) */
    public void method_11117(class_2724 packet) {
        class_746 player = class_310.method_1551().field_1724;
        player.method_6033(Float.MAX_VALUE);
        player.field_6213 = 0;
    }
}
