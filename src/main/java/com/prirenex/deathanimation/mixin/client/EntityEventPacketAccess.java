package com.prirenex.deathanimation.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2663;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the entity id from an entity event packet. */
@Environment(EnvType.CLIENT)
@Mixin(class_2663.class)
public interface EntityEventPacketAccess {
    /**
     * Gives the raw id without resolving an entity, so no level lookup is needed.
     */
    @Accessor("field_12175")
    int deathanimations$entityId();
}
