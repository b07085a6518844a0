// Stand-in for Minecraft's network.packet.s2c.play.PlayerRespawnS2CPacket (class_2724) so the mod can run without the game; not the real class.
package net.minecraft;

/** The client's player respawns, with the spawn information of the level it respawns in. */
public record class_2724(class_2724.SpawnInfo comp_1728) {
    /** The spawn information (the game's CommonPlayerSpawnInfo); the mod reads the dimension only. */
    public record SpawnInfo(class_5321<class_1937> comp_1554) {
    }
}
