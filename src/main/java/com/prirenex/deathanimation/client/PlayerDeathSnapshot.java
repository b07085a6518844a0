/*
 * Records a client player's identity, position, velocity, skin, visible layers, equipment, pose
 * and health, and later rebuilds a frozen entity from that record. capture can be called again
 * with the previous snapshot. It reuses the skin holder, and it refreshes equipment only while the
 * player is alive or on the first call, so items seen before death survive once the player is
 * dead. materialize builds a FrozenPlayer that writes the stored values onto a fresh entity and
 * overrides pose getters to return the snapshot's values.
 */
package com.prirenex.deathanimation.client;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_4050;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_8685;

@Environment(EnvType.CLIENT)
record PlayerDeathSnapshot(GameProfile profile, int entityId, String name, class_243 position, class_243 velocity,
        float yaw, byte layers, class_1306 arm, CapturedPlayerSkin skin,
        Map<class_1304, class_1799> equipment, PoseSnapshot pose, float observedHealth) {
    @Environment(EnvType.CLIENT) record PoseSnapshot(float pitch, float headYaw, class_4050 pose, boolean shift,
            boolean sprinting, boolean swimming, boolean flying, float swimAmount, int flyingTicks, int age,
            float attack, float walkPosition, float walkSpeed, class_1268 swingingArm, boolean usingItem,
            class_1268 useHand, int useRemaining, int ticksUsing) {
        /**
         * Values that take a partial tick are read with 1.
         */
        static PoseSnapshot capture(class_742 source) {
            return new PoseSnapshot(source.method_36455(), source.field_6241, source.method_18376(),
                    source.method_5715(), source.method_5624(), source.method_5681(), source.method_6128(),
                    source.method_6024(1), source.method_6003(), source.field_6012, source.method_6055(1),
                    source.field_42108.method_48572(1), source.field_42108.method_48570(1), source.field_6266,
                    source.method_6115(), source.method_6058(), source.method_6014(), source.method_6048());
        }
    }

    /**
     * previous is null on the first capture, which creates the skin holder and an empty equipment
     * map.
     */
    static PlayerDeathSnapshot capture(class_742 player, PlayerDeathSnapshot previous) {
        boolean alive = !player.method_29504();
        var captured = previous == null ? new CapturedPlayerSkin(player) : previous.skin;
        // Every capture passes the player's current method_52814 skin to remember, whether alive
        // or dead.
        captured.remember(player.method_52814());
        Map<class_1304, class_1799> equipment = previous == null ? new EnumMap<>(class_1304.class) : previous.equipment;
        // Once the player is dead and a previous snapshot exists, equipment is carried over
        // unchanged.
        if (alive || previous == null) {
            EnumMap<class_1304, class_1799> copy = null;
            for (var slot : class_1304.values()) {
                var current = player.method_6118(slot);
                // An empty slot falls back to what MotionHistory recorded for that slot at death.
                var item = current.method_7960() ? MotionHistory.equipmentAtDeath(player, slot) : current;
                // Copy-on-write: the new map is created only at the first differing slot, so if
                // nothing changed the previous map instance is kept. On a first capture where
                // every slot matches the default, that is the empty EnumMap.
                if (!class_1799.method_7973(equipment.getOrDefault(slot, class_1799.field_8037), item)) {
                    if (copy == null) {
                        copy = new EnumMap<>(class_1304.class);
                        copy.putAll(equipment);
                    }
                    copy.put(slot, item.method_7972());
                }
            }
            if (copy != null) equipment = Collections.unmodifiableMap(copy);
        }
        // The mask ORs method_7430 of each part that method_74091 reports and is narrowed to a
        // byte in the record.
        int mask = 0;
        for (var part : class_1664.values()) {
            if (player.method_74091(part)) mask |= part.method_7430();
        }
        // A velocity with any NaN or infinite component is replaced by class_243.field_1353.
        var velocity = MotionHistory.atDeath(player, player.method_18798());
        if (!finite(velocity)) velocity = class_243.field_1353;
        return new PlayerDeathSnapshot(player.method_7334(), player.method_5628(), player.method_5477().getString(),
                player.method_73189(), velocity, player.field_6283, (byte) mask, player.method_6068(),
                captured, equipment, PoseSnapshot.capture(player), player.method_6032());
    }

    static boolean finite(class_243 vector) {
        return Double.isFinite(vector.field_1352) && Double.isFinite(vector.field_1351)
                && Double.isFinite(vector.field_1350);
    }

    class_742 materialize(class_638 level) {
        return new FrozenPlayer(level, this);
    }

    @Environment(EnvType.CLIENT)
    static final class FrozenPlayer extends class_745 {
        private final CapturedPlayerSkin captured;
        private final PoseSnapshot poseSnapshot;

        /**
         * Position, yaw and pitch are written to each of their paired fields at once, so all
         * copies start equal.
         */
        FrozenPlayer(class_638 level, PlayerDeathSnapshot snapshot) {
            super(level, snapshot.profile);
            this.captured = snapshot.skin;
            this.poseSnapshot = snapshot.pose;
            method_5838(snapshot.entityId);
            method_33574(snapshot.position);
            method_18799(snapshot.velocity);
            field_6038 = field_6014 = snapshot.position.field_1352;
            field_5971 = field_6036 = snapshot.position.field_1351;
            field_5989 = field_5969 = snapshot.position.field_1350;
            method_36456(snapshot.yaw);
            field_6220 = field_6283 = snapshot.yaw;
            field_6259 = field_6241 = snapshot.pose.headYaw;
            method_36457(snapshot.pose.pitch); field_6004 = snapshot.pose.pitch;
            method_18380(snapshot.pose.pose); method_5660(snapshot.pose.shift); method_5728(snapshot.pose.sprinting);
            method_5796(snapshot.pose.swimming); method_5729(7, snapshot.pose.flying); field_6012 = snapshot.pose.age;
            field_6229 = field_6251 = snapshot.pose.attack; field_6266 = snapshot.pose.swingingArm;
            field_42108.method_48568(snapshot.pose.walkPosition, 1, 1);
            // The layer mask goes into the field_62514 tracked value.
            field_42108.method_48567(snapshot.pose.walkSpeed); method_5841().method_12778(field_62514, snapshot.layers);
            method_74090(snapshot.arm); method_5665(class_2561.method_43470(snapshot.name));
            // Slots missing from the snapshot get class_1799.field_8037.
            for (var slot : class_1304.values()) {
                method_5673(slot, snapshot.equipment.getOrDefault(slot, class_1799.field_8037).method_7972());
            }
        }

        @Override
        public class_8685 method_52814() {
            // Falls back to the inherited skin only when no captured skin holder was given.
            return captured == null ? super.method_52814() : captured.get();
        }

        CapturedPlayerSkin capturedSkin() {
            return captured;
        }

        /**
         * The null checks cover any call made before poseSnapshot is assigned, returning neutral
         * defaults.
         */
        @Override public boolean method_7325() { return false; }
        @Override public float method_6024(float partialTick) { return poseSnapshot == null ? 0 : poseSnapshot.swimAmount; }
        @Override public int method_6003() { return poseSnapshot == null ? 0 : poseSnapshot.flyingTicks; }
        @Override public boolean method_6115() { return poseSnapshot != null && poseSnapshot.usingItem; }
        @Override public class_1268 method_6058() { return poseSnapshot == null ? class_1268.field_5808 : poseSnapshot.useHand; }
        /**
         * Returns the stack in the snapshot's use hand while using an item, and
         * class_1799.field_8037 otherwise.
         */
        public class_1799 method_6030() {
            return method_6115() ? method_5998(method_6058()) : class_1799.field_8037;
        }
        @Override public int method_6014() { return poseSnapshot == null ? 0 : poseSnapshot.useRemaining; }
        @Override public int method_6048() { return poseSnapshot == null ? 0 : poseSnapshot.ticksUsing; }
    }
}
