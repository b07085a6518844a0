/*
 * Client entry point that registers two key bindings in a shared category, starts the mod's client
 * subsystems, optionally loads development tools by reflection, and polls both bindings after
 * every client tick. The bindings are static fields, so they are registered when the class
 * initializes, before onInitializeClient runs. The tick handler turns their presses into a death
 * preview or the animations screen.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class DeathanimationClient implements ClientModInitializer {

    private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(
            class_2960.method_60655("deathanimation", "main")
    );

    public static final class_304 OPEN_MENU = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.deathanimation.open_menu", GLFW.GLFW_KEY_O, CATEGORY
    ));

    public static final class_304 PREVIEW = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.deathanimation.preview", GLFW.GLFW_KEY_P, CATEGORY
    ));

    /**
     * Feeds each binding's method_1429 value back into method_1422 and passes false to
     * method_23481. It then makes the static class_304.method_1426 call and the options
     * method_1640 call only once, after both bindings are changed.
     */
    public static void resetKeybinds() {
        OPEN_MENU.method_1422(OPEN_MENU.method_1429());
        PREVIEW.method_1422(PREVIEW.method_1429());
        OPEN_MENU.method_23481(false);
        PREVIEW.method_23481(false);
        class_304.method_1426();
        class_310.method_1551().field_1690.method_1640();
    }

    @Override
    public void onInitializeClient() {
        GoldMaterial.init();
        PlayerDeathDetection.register();
        DeathEffectController.register();
        DeathSceneRenderer.register();
        FnafBiteFlicker.register();
        AmongUsEjected.register();
        ShellGame.register();
        PlayerPrizeActivation.register();

        // This runs only in a development environment with the JVM property set to true, for
        // example -Ddeathanimation.deathReview=true. Loading the class by name leaves no
        // compile-time reference to it, and a failed lookup or call aborts startup instead of
        // being ignored.
        if (FabricLoader.getInstance().isDevelopmentEnvironment()
                && Boolean.getBoolean("deathanimation.deathReview")) {
            try {
                Class.forName("com.prirenex.deathanimation.client.DeathDetectionReview")
                        .getMethod("register").invoke(null);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Death detection review tools were not compiled", exception);
            }
        }
        if (FabricLoader.getInstance().isDevelopmentEnvironment()
                && Boolean.getBoolean("deathanimation.review")) {
            try {
                Class.forName("com.prirenex.deathanimation.client.AnimationReview")
                        .getMethod("register").invoke(null);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Animation review tools were not compiled", exception);
            }
        }

        // Each while loop keeps polling its binding until it returns false, so every reported
        // press is consumed even when its action is skipped. The preview also needs
        // client.field_1724 to be non-null.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (PREVIEW.method_1436()) {
                if (client.field_1755 == null && client.field_1724 != null) {
                    DeathEffectController.startPreview();
                }
            }
            while (OPEN_MENU.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new DeathAnimationsScreen());
                }
            }
        });
    }
}
