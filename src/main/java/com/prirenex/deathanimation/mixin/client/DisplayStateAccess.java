package com.prirenex.deathanimation.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Gives access to a display entity's render state so it can be rebuilt and
 * refreshed directly.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_8113.class)
public interface DisplayStateAccess {
    /**
     * Writes the render state and dirty flag directly, bypassing the entity's own update path.
     */
    @Accessor("field_43184")
    void deathanimations$setRenderState(class_8113.class_8229 state);

    @Accessor("field_43185")
    void deathanimations$setDirty(boolean dirty);

    @Invoker("method_49774")
    class_8113.class_8229 deathanimations$freshRenderState();

    /**
     * Both arguments are passed straight through to the game's own sub-state refresh.
     */
    @Invoker("method_49776")
    void deathanimations$refreshSubState(boolean moved, float delta);
}
