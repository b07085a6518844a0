// Stand-in for Minecraft's client.world.ClientWorld (class_638) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;

/**
 * The client's level. Adding an entity fires Fabric's ENTITY_LOAD and discarding one fires ENTITY_UNLOAD,
 * as the game does with Fabric API installed.
 */
public class class_638 extends class_1937 {
    /** Host side: an empty overworld. */
    public class_638() {
        super(new class_5321<>(class_2960.method_60656("dimension"), class_2960.method_60656("overworld")));
    }

    /** addEntity */
    public void method_53875(class_1297 entity) {
        class_1297 previous = method_8469(entity.method_5628());
        if (previous == entity) return;
        if (previous != null) previous.method_31472();
        addEntityToLevel(entity);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    @Override
    void entityRemoved(class_1297 entity) {
        boolean present = method_8469(entity.method_5628()) == entity;
        super.entityRemoved(entity);
        if (present) ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    /** tickEntities (host side, once per client tick): ticks every entity still in the level */
    public void method_18116() {
        for (class_1297 entity : entities()) {
            if (!entity.method_31481()) entity.method_5773();
        }
    }

    /** getPlayers: the players in the level, in the order they were added */
    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (entity instanceof class_742 player) players.add(player);
        }
        return players;
    }

    /** getPlayerByUuid */
    public class_1657 method_18470(UUID uuid) {
        for (class_742 player : method_18456()) {
            if (player.method_5667().equals(uuid)) return player;
        }
        return null;
    }
}
