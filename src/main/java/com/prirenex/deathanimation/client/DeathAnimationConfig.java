/*
 * Holds the client's mod options, style selection and favourites in one shared INSTANCE, read from
 * deathanimation.json in the config directory when the class initializes. Loading falls back to
 * defaults when the file is missing, empty or unreadable; otherwise it migrates the stored style
 * names and clamps the numbers into range. The selection setters change the lists in memory;
 * toggleFavourite, useForRandom and resetToDefaults also write the file through save().
 */
package com.prirenex.deathanimation.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

/** Mod options, animation selections and favourites, saved on this client. */
@Environment(EnvType.CLIENT)
public final class DeathAnimationConfig {
	/**
	 * GSON is declared above INSTANCE because static initializers run in textual order and load()
	 * uses it.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public static final DeathAnimationConfig INSTANCE = load();

	public boolean enabled = true;
	public boolean visualEffects = true;
	public boolean sounds = true;
	public boolean cinematicEffects = true;
	public boolean redDeathTint = false;
	public boolean hideCorpseShadows = false;
	public boolean physicsDebris = true;
	public boolean persistEffects = false;
	public boolean removePrevious = false;
	public boolean randomMode = false;
	public boolean deathDetectionDebug = false;
	public float animationSpeed = 1.0F;
	public int durationSeconds = 10;
	public int maxPersistentEffects = 8;
	public DeathVisibility deathVisibility = DeathVisibility.EVERYONE_NEARBY;
	/**
	 * Selections are stored as constant names, not enum values, so the saved JSON holds plain
	 * strings that load() passes through SelectionMigration.
	 */
	public List<String> enabledAnimations = new ArrayList<>(List.of(Animation.RAGDOLL.name()));
	public List<String> favourites = new ArrayList<>();

	static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("deathanimation.json");
	}

	static DeathAnimationConfig load() {
		DeathAnimationConfig config = null;
		// Gson builds the object with the no-argument constructor, so a key missing from the file
		// keeps its default from the field initializers.
		if (Files.exists(file())) {
			try (Reader reader = Files.newBufferedReader(file())) {
				config = GSON.fromJson(reader, DeathAnimationConfig.class);
			} catch (IOException | RuntimeException error) {
				LoggerFactory.getLogger("deathanimation").warn("Could not read {}: {}", file(), error.getMessage());
			}
		}
		// A file holding only "null", or an empty file, also reaches here, because fromJson then
		// returns null.
		if (config == null) return new DeathAnimationConfig();
		// Wrapping in new ArrayLists keeps the lists mutable for setEnabled and toggleFavourite.
		config.enabledAnimations = new ArrayList<>(SelectionMigration.enabled(config.enabledAnimations));
		config.favourites = new ArrayList<>(SelectionMigration.favourites(config.favourites));
		// Out-of-range values are pulled to the nearest bound: a speed of 3.0 becomes 2.0 and a
		// duration of 0 becomes 2 seconds.
		config.animationSpeed = Math.clamp(config.animationSpeed, 0.5F, 2F);
		config.durationSeconds = Math.clamp(config.durationSeconds, 2, 60);
		config.maxPersistentEffects = Math.clamp(config.maxPersistentEffects, 1, 24);
		return config;
	}

	public void save() {
		try {
			// Creates the config directory if needed; any IO failure is only logged, so callers
			// carry on with the settings unsaved.
			Files.createDirectories(file().getParent());
			try (Writer writer = Files.newBufferedWriter(file())) {
				GSON.toJson(this, writer);
			}
		} catch (IOException error) {
			LoggerFactory.getLogger("deathanimation").warn("Could not save {}", file(), error);
		}
	}

	/** Restores the mod options, animation selections and favourites; key bindings keep their own reset. */
	public static void resetToDefaults() {
		DeathAnimationConfig defaults = new DeathAnimationConfig();
		try {
			// getFields returns public fields only, and static ones such as INSTANCE are skipped,
			// so only the option fields are copied from a fresh default object.
			for (Field field : DeathAnimationConfig.class.getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) field.set(INSTANCE, field.get(defaults));
			}
		} catch (IllegalAccessException error) {
			throw new IllegalStateException(error);
		}
		INSTANCE.save();
	}

	public boolean isEnabled(Animation animation) {
		return enabledAnimations.contains(animation.name());
	}

	/** NONE stays exclusive: enabling it clears the others, enabling another removes it. */
	public void setEnabled(Animation animation, boolean on) {
		// Removing first keeps names from repeating; with on false, removal is all that happens,
		// and nothing here saves the change.
		enabledAnimations.remove(animation.name());
		if (!on) return;
		// Enabling NONE on [RAGDOLL, DUST] leaves [NONE]; enabling GHOST on [NONE] leaves [GHOST].
		if (animation == Animation.NONE) enabledAnimations.clear();
		else enabledAnimations.remove(Animation.NONE.name());
		enabledAnimations.add(animation.name());
	}

	public void toggleFavourite(Animation animation) {
		// remove returns true when the name was there, so one call either drops or adds the
		// favourite, and the file is saved either way.
		if (!favourites.remove(animation.name())) favourites.add(animation.name());
		save();
	}

	public void useForRandom(List<Animation> animations) {
		// Replaces the whole selection with the given styles' names and turns random mode on, then
		// saves.
		enabledAnimations = new ArrayList<>(animations.stream().map(Enum::name).toList());
		randomMode = true;
		save();
	}

	/** Every death style; the declaration order is the tour order and the first-enabled choice. */
	public enum Animation {
		/**
		 * The saved lists hold name(), search and NAME sorting use label, and NEWEST sorting uses
		 * ordinal, so a style appended at the end counts as newest.
		 */
		NONE("None"),
		RAGDOLL("Ragdoll"),
		PHYSICS_RAGDOLL("Physics Ragdoll"),
		MOMENTUM_RAGDOLL("Momentum Ragdoll"),
		GRAVE("Grave"),
		GHOST("Ghost"),
		BURN("Burn"),
		EXPLOSION("Explosion"),
		GORY_EXPLOSION("Gory Explosion"),
		LIGHTNING("Lightning"),
		FREEZE("Freeze"),
		OPPONENT("Opponent"),
		ANVIL("Anvil"),
		GOLD("Gold Statue"),
		HEAVEN("Heaven"),
		AIR("Air"),
		VOID("Void"),
		ENDER("Ender"),
		TOTEM("Totem"),
		DUST("Dust"),
		STATIC("Static"),
		FLOWER_BLOOM("Flower Bloom"),
		BALLOON("Balloon"),
		BACKFLIP("Backflip"),
		STRETCH_SNAP("Stretch Snap"),
		TORNADO("Tornado"),
		WHIRLPOOL("Whirlpool"),
		BAN_HAMMER("Ban Hammer"),
		PILOT_CALENDAR("Calendar Age-Out"),
		PILOT_CARPET_ROLL("Carpet Roll"),
		PILOT_NESTED_DOLLS("Nested Dolls"),
		PILOT_SHELL_GAME("Shell Game"),
		BATCH01_AIRLOCK_VERDICT("Airlock Verdict"),
		BATCH01_BANK_SHOT("Bank Shot"),
		BATCH01_BOWLING_SPLIT("Bowling Split"),
		BATCH01_BULLET_BILL("Bullet Bill"),
		BATCH01_DRONE_ELIMINATION("Drone Elimination"),
		BATCH01_FREDDY_SHUTDOWN("Freddy Shutdown"),
		BATCH01_IMPOSTOR_KILL("Impostor Kill"),
		BATCH01_KI_RECOIL("Ki Recoil"),
		CURATED_ALCHEMY_DISINTEGRATION("Alchemy Disintegration"),
		CURATED_RESIDENT_EVIL_LASER_HALLWAY("Laser Hallway"),
		FULL_0118_INHALE_AND_STAR_SPIT("Inhale and Star Spit"),
		FULL_0899_DOMINO_BRIDGE_COLLAPSE("Domino Bridge Collapse"),
		FULL_0905_CLAW_MACHINE_PRIZE_DROP("Claw Machine Prize Drop"),
		FULL_1321_PAPER_AIRPLANE_FOLD("Paper Airplane Fold"),
		FULL_1322_PHOTOCOPIER_TONER_TRANSFER("Photocopier Toner Transfer"),
		FULL_1323_WASHING_MACHINE_SPIN_CYCLE("Washing Machine Spin Cycle"),
		FULL_1331_PAPER_SHREDDER_STRIP("Paper Shredder Strip"),
		FULL_1338_PLAYER_DEFLATE("Player Deflate");

		public final String label;

		Animation(String label) {
			this.label = label;
		}
	}
}
