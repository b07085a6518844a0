/*
 * Reads the String-keyed map in class_12247's field_63987. Its value type is left open as a
 * wildcard.
 */
package com.prirenex.deathanimation.mixin.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12247;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a render setup's textures map. */
@Environment(EnvType.CLIENT)
@Mixin(class_12247.class)
public interface GoldRenderSetupAccess {
    /**
     * Read-only from here. Callers can only get values out as unknown types.
     */
    @Accessor("field_63987")
    Map<String, ?> deathanimations$textures();
}
