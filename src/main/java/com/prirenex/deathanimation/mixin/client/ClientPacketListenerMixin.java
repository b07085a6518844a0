/*
 * Watches the client's incoming packets for signs of deaths. Text-bearing packets (titles,
 * subtitles, action bar, scores, objectives, system messages) go to PlayerDeathDetection.matchText
 * with a source label. Damage, health, entity events, combat kills, game modes, player-info
 * removals, entity data, entity removals and respawns go to its dedicated methods. Most hooks run
 * at HEAD and only when class_310.method_1551().method_18854() is true, so they see state before
 * the game applies the packet. The attacker hook and the after-data hook run at TAIL instead.
 */
package com.prirenex.deathanimation.mixin.client;

import com.prirenex.deathanimation.client.AttackerTracker;
import com.prirenex.deathanimation.client.PlayerDeathDetection;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_2668;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_2724;
import net.minecraft.class_2739;
import net.minecraft.class_2749;
import net.minecraft.class_2751;
import net.minecraft.class_2757;
import net.minecraft.class_310;
import net.minecraft.class_5892;
import net.minecraft.class_5894;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7439;
import net.minecraft.class_7828;
import net.minecraft.class_8043;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds incoming packets (texts, scores, player info, damage, health, entity
 * data, removals, respawns and messages) into local death detection.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {
    /**
     * The string passed as the second argument labels which channel the text came from.
     */
    @Inject(method = "method_34083", at = @At("HEAD"))
    private void deathanimations$title(class_5904 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            PlayerDeathDetection.matchText(packet.comp_2281(), "title");
        }
    }

    @Inject(method = "method_34082", at = @At("HEAD"))
    private void deathanimations$subtitle(class_5903 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            PlayerDeathDetection.matchText(packet.comp_2280(), "subtitle");
        }
    }

    @Inject(method = "method_34076", at = @At("HEAD"))
    private void deathanimations$actionbar(class_5894 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            PlayerDeathDetection.matchText(packet.comp_2279(), "action_bar");
        }
    }

    @Inject(method = "method_11118", at = @At("HEAD"))
    private void deathanimations$score(class_2757 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            // The raw comp_2122() string is wrapped as text for matching. The optional display
            // component is matched separately, only when present.
            PlayerDeathDetection.matchText(class_2561.method_43470(packet.comp_2122()), "scoreboard_line");
            packet.comp_2125().ifPresent(display -> PlayerDeathDetection.matchText(display, "scoreboard_display"));
        }
    }

    @Inject(method = "method_11144", at = @At("HEAD"))
    private void deathanimations$objective(class_2751 packet, CallbackInfo callback) {
        // When method_11837() returns 1, the objective's text is not matched.
        if (class_310.method_1551().method_18854() && packet.method_11837() != 1) {
            PlayerDeathDetection.matchText(packet.method_11836(), "scoreboard_objective");
        }
    }

    @Inject(method = "method_45725", at = @At("HEAD"))
    private void deathanimations$tabRemoval(class_7828 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            // Passes the whole collection of removed player-info ids in one call.
            PlayerDeathDetection.playerInfoRemoved(packet.comp_1105());
        }
    }

    @Inject(method = "method_48295", at = @At("HEAD"))
    private void deathanimations$hurt(class_8043 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            PlayerDeathDetection.damaged(packet.comp_1202());
        }
    }

    @Inject(method = "method_11113", at = @At("HEAD"))
    private void deathanimations$gameModes(class_2703 packet, CallbackInfo callback) {
        if (!class_310.method_1551().method_18854()) {
            return;
        }
        // Entries are forwarded only when the packet's action set includes
        // class_2703.class_5893.field_29137. Otherwise its per-entry game modes are not read.
        if (!packet.method_46327().contains(class_2703.class_5893.field_29137)) {
            return;
        }
        for (class_2703.class_2705 entry : packet.method_46329()) {
            PlayerDeathDetection.gameMode(entry.comp_1106(), entry.comp_1110());
        }
    }

    @Inject(method = "method_11085", at = @At("HEAD"))
    private void deathanimations$localGameMode(class_2668 packet, CallbackInfo callback) {
        // The float value is truncated to an int before it is looked up with
        // class_1934.method_8384.
        if (class_310.method_1551().method_18854() && packet.method_11491() == class_2668.field_25648) {
            PlayerDeathDetection.localGameMode(class_1934.method_8384((int) packet.method_11492()));
        }
    }

    /**
     * AttackerTracker sees every such packet, with no method_18854 check. Damage detection
     * additionally needs a loaded level.
     */
    @Inject(method = "method_49034", at = @At("TAIL"))
    private void deathanimations$rememberAttacker(class_8143 packet, CallbackInfo callback) {
        AttackerTracker.observe(packet);
        class_638 level = class_310.method_1551().field_1687;
        if (level != null) {
            PlayerDeathDetection.damaged(packet);
        }
    }

    @Inject(method = "method_11148", at = @At("HEAD"))
    private void deathanimations$status(class_2663 packet, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        if (!client.method_18854() || client.field_1687 == null) {
            return;
        }
        // The entity id comes through EntityEventPacketAccess, since the packet is read through
        // that accessor here.
        PlayerDeathDetection.status(((EntityEventPacketAccess) packet).deathanimations$entityId(), packet.method_11470());
    }

    @Inject(method = "method_34075", at = @At("HEAD"))
    private void deathanimations$combatDeath(class_5892 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            PlayerDeathDetection.combatKill(packet.comp_2275());
        }
    }

    @Inject(method = "method_11122", at = @At("HEAD"))
    private void deathanimations$health(class_2749 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            PlayerDeathDetection.health(packet.method_11833());
        }
    }

    @Inject(method = "method_11093", at = @At("HEAD"))
    private void deathanimations$beforeMetadata(class_2739 packet, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        if (!client.method_18854() || client.field_1687 == null) {
            return;
        }
        // HEAD reads the entity before the new data is applied, and the TAIL hook below reads it
        // again afterwards. Detection therefore sees both states. The lookup can yield null, which
        // is passed on as is.
        class_1297 beforeUpdate = client.field_1687.method_8469(packet.comp_1127());
        PlayerDeathDetection.observe(beforeUpdate);
    }

    @Inject(method = "method_11093", at = @At("TAIL"))
    private void deathanimations$afterMetadata(class_2739 packet, CallbackInfo callback) {
        // Unlike the HEAD hook, this one has no method_18854 check, only the level check.
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return;
        }
        class_1297 afterUpdate = level.method_8469(packet.comp_1127());
        PlayerDeathDetection.observe(afterUpdate);
    }

    @Inject(method = "method_11095", at = @At("HEAD"))
    private void deathanimations$beforeRemoval(class_2716 packet, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        if (!client.method_18854() || client.field_1687 == null) {
            return;
        }
        // Runs before the removal so each id can still be resolved to its entity in the current
        // level.
        for (int entityId : packet.method_36548()) {
            class_1297 removed = client.field_1687.method_8469(entityId);
            PlayerDeathDetection.removed(removed);
        }
    }

    @Inject(method = "method_11117", at = @At("HEAD"))
    private void deathanimations$beforeRespawn(class_2724 packet, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        if (!client.method_18854() || client.field_1687 == null) {
            return;
        }
        // Passes whether the current level's method_27983() equals the packet's
        // comp_1728().comp_1554(). This is at HEAD so field_1687 still refers to the level being
        // left.
        PlayerDeathDetection.respawn(client.field_1687.method_27983().equals(packet.comp_1728().comp_1554()));
    }

    @Inject(method = "method_43596", at = @At("HEAD"))
    private void deathanimations$deathMessage(class_7439 packet, CallbackInfo callback) {
        if (class_310.method_1551().method_18854()) {
            PlayerDeathDetection.systemMessage(packet.comp_763());
        }
    }
}
