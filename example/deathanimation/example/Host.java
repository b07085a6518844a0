package deathanimation.example;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.class_10055;
import net.minecraft.class_11658;
import net.minecraft.class_11661;
import net.minecraft.class_11905;
import net.minecraft.class_11909;
import net.minecraft.class_12079;
import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2663;
import net.minecraft.class_2739;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_4587;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7920;
import net.minecraft.class_8143;
import net.minecraft.class_8685;

/**
 * The game's part, on the stand-ins: a client with an in-memory world (a stone floor, the local player and
 * another player), the mod started through the entrypoints fabric.mod.json names, client ticks, rendered
 * frames, keys, clicks and packets. The Mixin stand-in (the -javaagent) is in place before any class of the
 * mod loads. One host serves a whole run, since the mod registers its listeners once.
 */
public final class Host {
    /**
     * Fixed ids, so every run and every new world give the players the same identities.
     */
    public static final UUID LOCAL_ID = UUID.fromString("00000000-0000-4000-8000-000000000001");
    public static final UUID OTHER_ID = UUID.fromString("00000000-0000-4000-8000-000000000002");
    /**
     * Only one host per run; get() makes it on first use.
     */
    private static Host started;

    public final class_310 client = new class_310();
    public final FabricDataGenerator dataGenerator = new FabricDataGenerator();
    public ConfigScreenFactory<?> modMenu;
    public class_638 level;
    public class_746 player;
    public class_745 other;
    private long time;
    private double mouseX, mouseY;

    private Host() {
        // The world is made before the entrypoints run, so a level and both players already exist
        // when the mod starts.
        newWorld();
        startMod();
    }

    /** The host of this run, made and started on first use. */
    public static synchronized Host get() {
        if (started == null) started = new Host();
        return started;
    }

    /**
     * A fresh world: a 321x321 stone floor at y 63 (wide enough to catch the sand grains a dust death throws far),
     * the local player at (0.5, 64, 0.5) facing +z and another player 3 blocks ahead, facing it.
     */
    public void newWorld() {
        // Each call replaces the level and the connection, but the game time in time keeps
        // counting from the previous world.
        level = new class_638();
        client.field_1687 = level;
        client.networkHandler = new class_634();
        // -160 to 160 inclusive is 321 blocks each way.
        for (int x = -160; x <= 160; x++) {
            for (int z = -160; z <= 160; z++) {
                level.method_8652(new class_2338(x, 63, z), class_2246.field_10340.method_9564(), 3);
            }
        }
        player = new class_746(level, new GameProfile(LOCAL_ID, "Steve"));
        other = new class_745(level, new GameProfile(OTHER_ID, "Alex"));
        client.field_1724 = player;
        client.field_1761 = new class_636(class_1934.field_9215);
        client.networkHandler.addPlayerListEntry(new class_640(player.method_7334(), class_1934.field_9215, skin("wide/steve", class_7920.field_41123)));
        client.networkHandler.addPlayerListEntry(new class_640(other.method_7334(), class_1934.field_9215, skin("slim/alex", class_7920.field_41122)));
        player.method_5814(0.5, 64, 0.5);
        other.method_5814(0.5, 64, 3.5);
        // Yaw, body and head are all set to 180. By the formula in look(), yaw 0 faces +z, so 180
        // looks back along -z towards the local player.
        other.method_36456(180);
        other.method_5636(180);
        other.method_5847(180);
        level.method_53875(player);
        level.method_53875(other);
        // One tick at the end, so the entities have ticked once before a run starts.
        tick();
    }

    private static class_8685 skin(String name, class_7920 model) {
        class_2960 texture = class_2960.method_60656("textures/entity/player/" + name + ".png");
        return new class_8685(new class_12079.class_10726(texture, texture), model);
    }

    // Fabric's part: every entrypoint that fabric.mod.json names, main before client.
    private void startMod() {
        // Order: main, then client, then Mod Menu, then data generation.
        JsonObject entrypoints = resource("fabric.mod.json").getAsJsonObject().getAsJsonObject("entrypoints");
        for (Object main : entrypoints("main", entrypoints)) ((ModInitializer) main).onInitialize();
        for (Object mod : entrypoints("client", entrypoints)) ((ClientModInitializer) mod).onInitializeClient();
        // Several modmenu entrypoints would each overwrite modMenu, so the last one listed wins.
        for (Object api : entrypoints("modmenu", entrypoints)) modMenu = ((ModMenuApi) api).getModConfigScreenFactory();
        for (Object generator : entrypoints("fabric-datagen", entrypoints)) {
            ((DataGeneratorEntrypoint) generator).onInitializeDataGenerator(dataGenerator);
        }
    }

    private static List<Object> entrypoints(String key, JsonObject entrypoints) {
        List<Object> instances = new ArrayList<>();
        // A key absent from fabric.mod.json yields no instances rather than an error.
        if (!entrypoints.has(key)) return instances;
        for (JsonElement name : entrypoints.getAsJsonArray(key)) {
            try {
                // Each named class needs a public no-argument constructor. Any reflective failure
                // stops the start and names the entrypoint.
                instances.add(Class.forName(name.getAsString()).getConstructor().newInstance());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot start entrypoint " + name, error);
            }
        }
        return instances;
    }

    private static JsonElement resource(String name) {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(name)) {
            // getResourceAsStream gives null for a missing resource; that is reported here instead
            // of failing later with a NullPointerException.
            if (in == null) throw new IllegalStateException("Missing " + name);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** One client tick: the input is handled (with no screen open), the game time moves on, the level's entities tick, then the end-of-tick listeners run. */
    public void tick() {
        // Input is handled only while no screen is open; an open screen gets clicks and characters
        // through click and type instead.
        if (client.field_1755 == null) client.method_1508();
        // Pre-increment, so the first tick sets time to 1.
        level.setTime(++time);
        level.method_18116();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /** One rendered frame: what was submitted for the level and what was drawn on the GUI. */
    public record Frame(class_11661 world, class_332 gui) {
        /** Whether the player's body was drawn: a model posed from its render state. */
        public boolean draws(class_742 who) {
            // Bodies are matched by entity id, not by object.
            return world.modelSubmits().stream().anyMatch(submit -> submit.comp_4506() instanceof class_10055 state
                && state.field_53528 == who.method_5628());
        }
    }

    /** Renders a frame as the game does: the camera at the player's eyes, the level's entities, the world render event, the HUD and the open screen. */
    public Frame frame() {
        float tickDelta = client.method_61966().method_60637(false);
        client.field_1773.method_19418().method_19321(level, player, false, false, tickDelta);
        class_11661 collector = new class_11661();
        class_4587 poses = new class_4587();
        class_11658 state = new class_11658();
        // The mod's after-entities listeners get the same collector, poses and state, so their
        // submits land in this frame beside the entities.
        client.field_1769.renderEntities(client.field_1773.method_19418(), tickDelta, poses, collector, state);
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext(poses, collector, state));
        class_332 gui = new class_332();
        HudElementRegistry.render(gui, client.method_61966());
        // The open screen is drawn last, over the HUD.
        if (client.field_1755 != null) client.field_1755.method_25394(gui, (int) mouseX, (int) mouseY, 0);
        return new Frame(collector, gui);
    }

    /** A key press: the mapping bound to the key counts a click, which the next tick takes. */
    public void press(int glfwKey) {
        class_304.method_1420(class_3675.class_307.field_1668.method_1447(glfwKey));
    }

    /** Moves the cursor to a point of the screen; frames render the open screen with the cursor there. */
    public void move(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** A left click (press and release) at a point of the open screen, where the cursor is moved first. */
    public void click(double x, double y) {
        move(x, y);
        // A screen must be open; with none, this throws NullPointerException.
        client.field_1755.method_25402(new class_11909(x, y, 0), false);
        // The press may have closed the screen; the release goes to whatever screen is open then.
        if (client.field_1755 != null) client.field_1755.method_25406(new class_11909(x, y, 0));
    }

    /** Clicks the centre of the first widget of the open screen whose label starts with the text. */
    public void click(String label) {
        class_339 widget = widget(label);
        if (widget == null) throw new IllegalArgumentException("No widget labelled " + label);
        // The centre can be fractional: a widget at x 10 that is 25 wide is clicked at 22.5.
        click(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.field_22759 / 2.0);
    }

    public class_339 widget(String label) {
        for (class_339 child : client.field_1755.children()) {
            // This is a prefix match, so when several labels share the prefix, the first child in
            // order wins.
            if (child.method_25369().getString().startsWith(label)) return child;
        }
        return null;
    }

    /** Types the text into the open screen, a character at a time, as the keyboard sends them. */
    public void type(String text) {
        // Sent by code point, so a character outside the basic plane goes as one event.
        text.codePoints().forEach(c -> client.field_1755.method_25400(new class_11905(c)));
    }

    /** Turns a player to look at a point. */
    public static void look(class_742 who, class_243 target) {
        class_243 delta = target.method_1020(who.method_33571());
        // Yaw comes from atan2(-dx, dz): a point straight ahead on +z gives 0, and one on +x gives
        // -90.
        who.method_36456((float) Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350)));
        // Pitch is negative upwards: a point 1 up and 1 away horizontally gives -45.
        who.method_36457((float) -Math.toDegrees(Math.atan2(delta.field_1351, Math.hypot(delta.field_1352, delta.field_1350))));
    }

    /**
     * The attack key clicked once (the mouse grabbed while no screen is open) and a tick, whose input handling
     * takes the click. True when a scene took it, so the player's attack never swung the hand.
     */
    public boolean attack() {
        class_304.method_1420(client.field_1690.field_1886.boundKey());
        // The cursor counts as locked only when no screen is open.
        client.field_1729.cursorLocked = client.field_1755 == null;
        // Cleared first, so the result reflects only this tick's attack.
        player.field_6252 = false;
        tick();
        return !player.field_6252;
    }

    /**
     * A player's death as the server reports it: the damage event (attributed to the attacker, if any),
     * the entity data that sets its health to zero and the death status, each handed to the client's
     * connection on the client thread, where the game applies packets.
     */
    public void death(class_742 victim, class_1297 attacker) {
        // With no attacker, the damage is generic and carries -1 as the attacker's id.
        client.method_1562().method_49034(new class_8143(victim.method_5628(),
            class_2960.method_60656(attacker == null ? "generic" : "player_attack"), attacker == null ? -1 : attacker.method_5628()));
        client.method_1562().method_11093(new class_2739(victim.method_5628(), 0));
        client.method_1562().method_11148(new class_2663(victim.method_5628(), (byte) 3));
    }
}
