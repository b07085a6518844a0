/*
 * Holds the per-scene state of the nested-doll death animation and picks one of two variants at
 * random. In the giant variant the body stays visible, and pairs of doll halves, each level
 * larger, slide in from both sides and shut around it. In the miniature variant the body is shrunk
 * away and sixteen nested player actors are spawned, each half the size of the last. spawn runs
 * once and animate runs each frame; both end in animateProps, which grows the shell list and plays
 * closing sounds. NestedDollMesh draws from visibleShells, shellX, shellScale and shellBaseY, and
 * NestedPlayerShell reuses the miniature timing constants.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class NestedDollClose {
	private static final int GIANT_COUNT = 16;
	static final int MINIATURE_STEPS = 15;
	/**
	 * Level L starts sliding at GIANT_START + L * GIANT_STEP and is shut 0.05104 later, before
	 * level L+1 starts 0.058 after it; level 15 starts at 0.895.
	 */
	private static final float GIANT_START = 0.025F, GIANT_STEP = 0.058F;
	static final float MINIATURE_START = 0.02F, MINIATURE_STEP = 0.06F;
	@Environment(EnvType.CLIENT) record Shell(int level, int side) {}
	private final DeathScene scene;
	private final boolean miniatureScene = ThreadLocalRandom.current().nextBoolean();
	/**
	 * Filled in level order with the -1 half before the 1 half, so level L sits at indices 2L and
	 * 2L+1; visibleShells slices by this layout.
	 */
	private final List<Shell> shells = new ArrayList<>();
	private boolean spawned;
	private int spawnedLayers;
	private int soundMask;

	/**
	 * Returns the newest level's pair, plus the level below while the newest is still sliding
	 * shut. Example: with three layers and level 2 not yet closed, first is 1 and indices 2 to 5
	 * are returned; once level 2 closes, only indices 4 and 5 remain.
	 */
	List<Shell> visibleShells() {
		if (this.shells.isEmpty()) return List.of();
		var current = this.spawnedLayers - 1;
		var first = this.closed(current) ? current : Math.max(0, current - 1);
		return this.shells.subList(first * 2, this.shells.size());
	}
	private boolean closed(int level) { return this.scene.progress() >= GIANT_START + level * GIANT_STEP + 0.051039997F; }
	float shellScale(Shell shell) { return 2.65F + shell.level * 0.82F; }
	/**
	 * Each half starts off the seam by 1.8 plus 70% of its scale and eases to 0 over the closing
	 * window. Example: level 0 starts at ±(1.8 + 2.65 * 0.7) = ±3.655 and sits at ±1.8275 halfway
	 * through.
	 */
	float shellX(Shell shell) {
		var start = GIANT_START + shell.level * GIANT_STEP;
		var close = smooth(AnimationTimeline.phase(this.scene.progress(), start, start + 0.051039997F));
		return shell.side * (1.8F + this.shellScale(shell) * 0.70F) * (1.0F - close);
	}

	double shellBaseY() { return this.baseY() + 0.004D; }
	/**
	 * Null until a shell exists; otherwise the box around eight local corners of each visible
	 * half, turned by the scene facing and placed at the scene position, each corner joined as a
	 * zero-size box through method_991.
	 */
	class_238 shellBounds() {
		if (this.shells.isEmpty()) return null;
		class_238 bounds = null;
		for (var shell : this.visibleShells()) {
			float scale = this.shellScale(shell), x = this.shellX(shell);
			for (int i = 0; i < 8; i++) {
				// Each half only spans its own side of the seam.
				var lowX = shell.side < 0 ? -0.34F : 0.0F;
				var highX = shell.side < 0 ? 0.0F : 0.34F;
				var point = world(this.scene, x + scale * ((i & 1) == 0 ? lowX : highX),
					scale * ((i & 2) == 0 ? 0.0F : 1.0F), scale * ((i & 4) == 0 ? -0.28F : 0.28F));
				var corner = new class_238(this.scene.x + point.x, this.shellBaseY() + point.y,
					this.scene.z + point.z, this.scene.x + point.x, this.shellBaseY() + point.y,
					this.scene.z + point.z);
				bounds = bounds == null ? corner : bounds.method_991(corner);
			}
		}
		return bounds;
	}

	NestedDollClose(DeathScene scene) { this.scene = scene; }

	boolean bodyVisible() { return !this.miniatureScene; }
	boolean zoomTinyPreview() {
		float finalStart = 0.89479995F;
		return this.miniatureScene && this.scene.gui
			&& this.scene.progress() >= finalStart && this.scene.progress() < 0.985F;
	}
	/**
	 * Picks out the innermost miniature by a first-key scale of exactly 2^-15, the size
	 * spawnMiniatures gives the last index; a power of two is stored exactly, so the float compare
	 * matches.
	 */
	boolean isFinalActor(PlayerActors.Binding binding) {
		return "nested-player".equals(binding.cue().actor())
			&& binding.cue().keys().getFirst().sx() == Math.scalb(1.0F, -MINIATURE_STEPS);
	}
	/**
	 * In the zoomed preview the request is multiplied by 2^14, so the innermost actor's 2^-15
	 * becomes 0.5.
	 */
	float previewScale(float requested) { return this.zoomTinyPreview() ? requested * Math.scalb(0.5F, MINIATURE_STEPS) : requested; }
	static DeathScene.Root root(DeathScene scene) {
		var state = scene.nestedDoll;
		if (state == null) return DeathScene.Root.STILL;
		float ground = (float) (state.baseY() - scene.y);
		if (!state.miniatureScene) return new DeathScene.Root(0.0F, ground, 0.0F, 0.0F, scene.sceneFacing, 0.0F);
		boolean originalVisible = state.bodyVisible();
		float inflate = scene.progress() < 0.08F ? 1.025F : 1.0F;
		float scale = originalVisible ? inflate : 1.0E-4F;
		return new DeathScene.Root(0.0F, ground, 0.0F, 0.0F, scene.sceneFacing, 0.0F, scale, scale, scale);
	}
	static void spawn(DeathScene scene, Consumer<class_1297> add) {
		var state = scene.nestedDoll; if (state == null) return; state.spawned = true;
		if (state.miniatureScene) state.spawnMiniatures(add); state.animateProps(scene);
	}
	/**
	 * A full-size actor is held from 0 to 1.01, then each child appears at its parent's x, rises
	 * to 0.76 times the parent's size, crosses to its own x and lands, with keys at start, +0.006,
	 * +0.0144 and +0.0192. Example: index 1 starts at 0.044 with size 0.5, rises to 0.76, moves
	 * from x 0 to 1.54 and lands at 0.0632.
	 */
	private void spawnMiniatures(Consumer<class_1297> add) {
		PlayerActors.spawnNestedPlayer(this.scene, List.of(key(0.0F, 0.0F, 0.0F, 0.0F, 1.0F), key(1.0F, 0.0F, 0.0F, 0.0F, 1.0F)), 0.0F, 1.01F, add);
		for (int index = 1; index <= MINIATURE_STEPS; index++) {
			int parent = index - 1; float stage = MINIATURE_START + parent * MINIATURE_STEP;
			float start = stage + 0.024F, end = index == MINIATURE_STEPS ? 0.985F : 1.010F;
			float size = (float) Math.scalb(1.0D, -index);
			float parentX = miniatureX(parent), x = miniatureX(index);
			var keys = List.of(
				key(start, parentX, 0.0F, 0.0F, size),
				key(start + 0.006F, parentX, 0.76F * (float) Math.scalb(1.0D, -parent), 0.0F, size),
				key(start + 0.0144F, x, 0.76F * (float) Math.scalb(1.0D, -parent), 0.0F, size),
				key(start + 0.019199999F, x, 0.0F, 0.0F, size),
				key(end, x, 0.0F, 0.0F, size));
			PlayerActors.spawnNestedPlayer(this.scene, keys, start, end, add);
		}
	}

	private static AnimationCatalog.Key key(float time, float x, float y, float z, float scale) {
		return new AnimationCatalog.Key(time, x, y, z, 0.0F, 0.0F, 0.0F, scale, scale, scale, "smooth");
	}

	static void animate(DeathScene scene) { var state = scene.nestedDoll; if (state != null) state.animateProps(scene); }
	private void animateProps(DeathScene scene) {
		float progress = scene.progress();
		// Only the giant variant adds shells, and only after spawn. Example: at progress 0.1, (0.1
		// - 0.025) / 0.058 = 1.29, so the target is 2 and levels 0 and 1 exist; the loop adds
		// several levels at once if progress jumped.
		if (!this.miniatureScene && this.spawned) {
			int target = progress < GIANT_START ? 0 : Math.min(GIANT_COUNT, 1 + (int) ((progress - GIANT_START) / GIANT_STEP));
			while (this.spawnedLayers < target) {
				int level = this.spawnedLayers++;
				this.shells.add(new Shell(level, -1));
				this.shells.add(new Shell(level, 1));
			}
		}
		for (var shell : this.shells) this.sound(shell.level, this.closed(shell.level));
		for (var prop : scene.props) {
			var binding = PlayerActors.forEntity(prop);
			if (binding == null || binding.scene() != scene) continue;
			var key = AnimationCatalog.sample(binding.cue().keys(), progress);
			PlayerActors.update(scene, prop, binding.cue(),
				new DeathScene.Root(key.x(), key.y(), key.z(), key.pitch(), key.yaw(), key.roll(), key.sx(), key.sy(), key.sz()));
		}
	}

	private static float miniatureX(int level) { return 3.08F * (1.0F - (float) Math.scalb(1.0D, -level)); }

	private double baseY() { return this.scene.gui ? this.scene.y : this.scene.floorY; }
	/**
	 * Plays at most once per level, on the first call after it closes; pitch steps through four
	 * values, e.g. level 5 gives 0.72 + 1 * 0.12 = 0.84.
	 */
	private void sound(int level, boolean closedNow) {
		int bit = 1 << level;
		if (!closedNow || (this.soundMask & bit) != 0) return;
		this.soundMask |= bit;
		this.play(class_3417.field_14699, 0.55F, 0.72F + (level % 4) * 0.12F);
	}

	private void play(class_3414 sound, float volume, float pitch) {
		if (!DeathAnimationConfig.INSTANCE.sounds) return;
		this.scene.level.method_8486(this.scene.x, this.baseY() + 0.65D, this.scene.z,
			sound, class_3419.field_15248, this.scene.gui ? volume * 0.18F : volume, pitch, false);
	}

	private static Vector3f world(DeathScene scene, float x, float y, float z) {
		var value = new Vector3f(x, 0.0F, z);
		new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(value);
		return new Vector3f(value.x, y, value.z);
	}
	private static float clamp(float value) { return Math.max(0.0F, Math.min(1.0F, value)); }
	private static float smooth(float value) { value = clamp(value); return value * value * (3.0F - 2.0F * value); }
}
