/*
 * Client-side entity built from the class_1299.field_6112 type whose per-update method is replaced
 * by a short counter.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_1538;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
final class VisualLightning extends class_1538 {
    VisualLightning(class_638 level) {
        super(class_1299.field_6112, level);
        method_29498(true);
    }
    @Override
    public void method_5773() {
        field_6012++;
        // Strictly greater than 5, so a counter starting at 0 triggers on the sixth call.
        if (field_6012 > 5) {
            method_31472();
        }
    }
}
