package com.prirenex.deathanimation.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the texture identifier held by a texture binding entry.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_12247$class_12338")
public interface GoldTextureBindingAccess {
    /**
     * Read-only accessor for component comp_5228 of the nested class targeted by name; this
     * interface offers no setter.
     */
    @Accessor("comp_5228")
    class_2960 deathanimations$texture();
}
