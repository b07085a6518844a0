/*
 * Exposes a class_1921's class_12247 setup through field_64013, and its static factory
 * method_75940, which builds a class_1921 from a name and a setup.
 */
package com.prirenex.deathanimation.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes a render type's setup and its factory. */
@Environment(EnvType.CLIENT)
@Mixin(class_1921.class)
public interface GoldRenderTypeAccess {
    /**
     * Reads the setup stored on an existing instance.
     */
    @Accessor("field_64013")
    class_12247 deathanimations$setup();

    /**
     * As with other static invokers, the AssertionError only surfaces if the mixin was not
     * applied.
     */
    @Invoker("method_75940")
    static class_1921 deathanimations$create(String name, class_12247 setup) {
        throw new AssertionError();
    }
}
