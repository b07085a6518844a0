/*
 * Runs a scripted session of the mod on a single Host and prints what the mod registered and did.
 * It first deletes the saved settings and starts the host, then lists the mod's key mappings, HUD
 * elements, render pipelines and data generator packs. Next it plays a death for each style read
 * from the arguments, then drives the P key, the O key menu with its clicks, and the Mod Menu
 * screen. DeathAnimationConfig.INSTANCE is shared throughout: its selection is overwritten for
 * each death and restored before the menu part, which edits it by clicking.
 */
package deathanimation.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.prirenex.deathanimation.client.DeathAnimationConfig;
import com.prirenex.deathanimation.client.DeathEffectController;
import com.prirenex.deathanimation.client.DeathScene;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_1657;
import net.minecraft.class_304;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * A short session of the game with the mod: the start, a nearby player's death played in each style named
 * on the command line (the selected style when none is), the P key's tour for a few steps and the O key's
 * menu with a few clicks, printing what the mod did.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws Exception {
        // A fresh install: no settings saved yet.
        Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("deathanimation.json"));
        // INSTANCE reads the settings file only once, when DeathAnimationConfig is first
        // initialized, so the deletion above has to come before anything starts the mod or touches
        // that class.
        Host host = Host.get();
        System.out.println("== Start (entrypoints from fabric.mod.json)");
        for (class_304 mapping : class_304.all()) {
            if (mapping.translationKey().startsWith("key.deathanimation")) {
                System.out.println("key mapping " + mapping.translationKey() + " = " + mapping.boundKey() + " in " + mapping);
            }
        }
        System.out.println("HUD elements: " + HudElementRegistry.elements().keySet());
        System.out.println("render pipelines: " + class_10799.registered().stream().map(Object::toString)
            .filter(id -> id.contains("deathanimation")).toList());
        System.out.println("data generator packs: " + host.dataGenerator.packs().size());

        DeathAnimationConfig config = DeathAnimationConfig.INSTANCE;
        List<DeathAnimationConfig.Animation> styles = new ArrayList<>();
        // Arguments are joined and split on spaces or commas, so ["dust,ghost", "burn"] gives
        // [dust, ghost, burn]. The blank filter drops the empty piece a leading separator leaves,
        // and the [""] that no arguments at all would give.
        List<String> names = java.util.Arrays.stream(String.join(" ", args).split("[\\s,]+")).filter(n -> !n.isBlank()).toList();
        for (String name : names) {
            try {
                // Upper-casing with Locale.ROOT lets "dust" match DUST whatever the default locale
                // is; valueOf throws IllegalArgumentException for any other name.
                styles.add(DeathAnimationConfig.Animation.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException notAStyle) {
                System.out.println("not a death style, skipped: " + name);
            }
        }
        List<String> selection = List.copyOf(config.enabledAnimations);
        // The fallback applies only when no names were given: if names were given and none was a
        // style, styles stays empty and no death is played.
        if (names.isEmpty()) {
            // Only the first selected entry is played; with default settings that is RAGDOLL, and
            // an empty selection plays nothing.
            styles.addAll(selection.stream().map(DeathAnimationConfig.Animation::valueOf).limit(1).toList());
        }
        for (DeathAnimationConfig.Animation style : styles) {
            // Each death runs with just this one style enabled.
            config.enabledAnimations = new ArrayList<>(List.of(style.name()));
            playDeath(host, style);
        }
        config.enabledAnimations = new ArrayList<>(selection);

        System.out.println("== P: preview tour");
        host.newWorld();
        host.press(GLFW.GLFW_KEY_P);
        int shown = 0;
        // At most 2000 ticks; the loop stops early once three action-bar messages have arrived,
        // recounting all received messages each tick.
        for (int tick = 0; tick < 2_000 && shown < 3; tick++) {
            host.tick();
            host.frame();
            shown = (int) host.player.receivedMessages.stream().filter(m -> m.overlay()).count();
        }
        for (class_1657.Message message : host.player.receivedMessages) {
            System.out.println("action bar: " + message.text().getString());
        }
        System.out.println("scenes: " + describe(DeathEffectController.scenes()));

        System.out.println("== O: settings menu");
        host.newWorld();
        host.press(GLFW.GLFW_KEY_O);
        // The press only counts a click; this tick's input handling, which runs only while no
        // screen is open, is what takes it.
        host.tick();
        class_437 screen = host.client.field_1755;
        System.out.println("open screen: " + (screen == null ? "none" : screen.title().getString())
            + ", widgets " + screen.children().size());
        // Rendering a frame also draws the open screen, which the counts of texts and fills below
        // come from.
        Host.Frame frame = host.frame();
        System.out.println("menu frame: " + frame.gui().texts.size() + " texts, " + frame.gui().fills.size() + " fills");
        host.click("EFFECTS");
        // A fixed screen point, not a label, and the effect is read back from config.sounds.
        host.click(69 + 24 + 322 - 76 + 31, 30 + 190 + 19 + 14);
        System.out.println("clicked EFFECTS, then the sounds toggle: sounds = " + config.sounds);
        host.click("ANIMATIONS");
        host.click(69 + 22 + 150 + 26, 30 + 132 + 98 + 54 + 12);
        System.out.println("clicked ANIMATIONS, then ON/OFF of the fourth card: enabled = " + config.enabledAnimations);
        host.click("DONE");
        System.out.println("after DONE, open screen: " + host.client.field_1755);
        // Reads back whatever the menu wrote to the settings path; readString throws if no file
        // exists there.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("deathanimation.json");
        System.out.println("saved settings " + file + ":\n" + Files.readString(file));

        System.out.println("== Mod Menu");
        // An empty anonymous screen serves as the parent handed to the Mod Menu factory, so its
        // title shows which screen is open after DONE.
        class_437 parent = new class_437(net.minecraft.class_2561.method_43470("Mods")) {};
        host.client.method_1507(parent);
        host.client.method_1507(host.modMenu.create(parent));
        System.out.println("open screen: " + host.client.field_1755.title().getString());
        host.click("DONE");
        System.out.println("after DONE, open screen: " + host.client.field_1755.title().getString());
    }

    /** The other player dies at the hands of the local player; the scene is followed to its end, a frame each tick. */
    private static void playDeath(Host host, DeathAnimationConfig.Animation style) {
        System.out.println("== Death of Alex, style " + style + " (" + style.label + ")");
        host.newWorld();
        host.death(host.other, host.player);
        host.tick();
        // Copied because the controller's scene collection changes as ticks run.
        List<DeathScene> scenes = List.copyOf(DeathEffectController.scenes());
        System.out.println("scenes: " + describe(scenes));
        if (scenes.isEmpty()) return;
        DeathScene scene = scenes.getFirst();
        Host.Frame first = host.frame();
        System.out.println("the frame draws the original body: " + first.draws(host.other) + "; the avatar: " + first.draws(scene.avatar));
        Set<String> roots = new LinkedHashSet<>();
        int vertices = 0, submits = 0, hud = 0, ticks = 0;
        // Follows the scene until the controller drops it, capped at 4000 ticks so a scene that
        // never ends cannot hang the run.
        while (DeathEffectController.scenes().contains(scene) && ticks < 4_000) {
            host.tick();
            Host.Frame frame = host.frame();
            ticks++;
            // Vertices keep the largest single frame, while submits and HUD draws are summed over
            // every frame.
            vertices = Math.max(vertices, frame.world().vertexCount());
            submits += frame.world().modelSubmits().size() + frame.world().customGeometrySubmits();
            hud += frame.gui().fills.size() + frame.gui().texts.size();
            // A status line every 20 ticks; the LinkedHashSet keeps them in order and drops lines
            // identical to an earlier one.
            if (ticks % 20 == 0) roots.add(String.format(Locale.ROOT, "age %.0f progress %.2f root %s props %d",
                scene.age, scene.progress(), scene.root(), scene.props.size()));
        }
        roots.forEach(line -> System.out.println("  " + line));
        System.out.println("ended after " + ticks + " ticks; most vertices in a frame " + vertices + ", submits " + submits
            + ", HUD draws " + hud);
        System.out.println("sounds: " + host.level.playedSounds.stream().map(s -> s.sound().toString()).distinct().toList()
            + "; world particles " + host.level.addedParticles.size() + ", client particles " + host.client.field_1713.particles.size());
    }

    /**
     * Each scene becomes its style, a preview mark and its age with no decimals, e.g. "DUST
     * (preview) age 12".
     */
    private static List<String> describe(java.util.Collection<DeathScene> scenes) {
        return scenes.stream().map(s -> s.animation + (s.preview ? " (preview)" : "")
            + String.format(Locale.ROOT, " age %.0f", s.age)).toList();
    }
}
