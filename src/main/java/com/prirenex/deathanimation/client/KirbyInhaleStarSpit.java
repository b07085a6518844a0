/*
 * Animates a client-side death scene in which a Kirby display inhales the body, swallows it, then
 * spits it out as a star that flies away. root and pose place and bend the body from the scene's
 * progress, while spawn creates a Kirby display and a star display and stores them in a State kept
 * on the scene. animate repositions both displays and emits particles on each call, effects plays
 * each sound once as its progress point passes, and discard drops the state. Every curve comes
 * from phase, which maps progress into a 0–1 window, usually eased by smooth.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class KirbyInhaleStarSpit {
	/**
	 * Progress points shared by root, pose and animate: the body is fully swallowed at SWALLOW,
	 * pushed back out between SPIT and LAUNCH, and flies off from LAUNCH.
	 */
	private static final float SWALLOW = 0.57f, SPIT = 0.70f, LAUNCH = 0.77f;

	private KirbyInhaleStarSpit() {}

	@Environment(EnvType.CLIENT)
	static final class State {
		class_8113.class_8122 kirby, star;
		boolean open;
		int sounds, particleTick = -1;
	}

	/**
	 * The body is first pulled toward Kirby while it rises and shrinks; each later threshold then
	 * overwrites x, y and scale outright, so the latest phase wins. For example, at p = .735 the
	 * SPIT phase is half done, so t = .5, giving x = -.54, y = floor + .49 and scale .15.
	 */
	public static DeathScene.Root root(DeathScene s) {
		// floor is the ground height relative to the scene origin, so every y below is measured
		// from the ground.
		float p = s.progress(), floor = (float) (s.floorY - s.y), pull = smooth(phase(p, .18f, .53f));
		float swallowed = smooth(phase(p, .52f, SWALLOW));
		float burp = smooth(phase(p, .77f, .95f));
		float x = -.72f * pull, y = floor + .02f + .23f * smooth(phase(p, .25f, .42f)) - .03f * swallowed;
		float scale = 1f - .68f * smooth(phase(p, .31f, .52f)) - .22f * swallowed;
		if (p >= SWALLOW) { x = -.79f; y = floor + .22f; scale = .10f; }
		if (p >= SPIT) {
			float t = smooth(phase(p, SPIT, LAUNCH));
			x = -.79f + .50f * t; y = floor + .22f + .54f * t; scale = .10f + .10f * t;
		}
		if (p >= LAUNCH) {
			float t = phase(p, LAUNCH, .98f);
			x = -.29f + 8.2f * t; y = floor + .76f + .08f * (float) Math.sin(t * Math.PI * 2f); scale = .20f;
		}
		// struggle rises from 0 to 1 over .12–.22 while nothing pulls yet; as pull grows it hands
		// over to a term that fades out between .46 and .54. It drives the roll and pitch jitter.
		float struggle = (1f - pull) * phase(p, .12f, .22f) + pull * (1f - smooth(phase(p, .46f, .54f)));
		float tremor = (float) Math.sin(s.age * .58f) * struggle * 7f;
		// The local offset is turned by the scene facing, so the whole path follows the direction
		// the scene faces.
		Vector3f pos = world(s, x, y, 0f);
		return new DeathScene.Root(pos.x, pos.y, pos.z, 12f * struggle + tremor,
			s.sceneFacing + 90f * pull, -8f * struggle, scale, scale, scale);
	}

	/**
	 * Parts 2 and 4 get side -1 and parts 3 and 5 get +1, so each pair mirrors. flap is a sine
	 * shifted by 1.9 rad per part and damped by active, which fades to zero between .43 and .54.
	 */
	public static DeathBodyRig.Motion pose(DeathScene s, int part) {
		float progress = s.progress(), pull = smooth(phase(progress, .19f, .51f));
		float burp = smooth(phase(progress, .49f, .57f));
		float side = part == 2 || part == 4 ? -1f : 1f, flap = (float) Math.sin(s.age * .82f + part * 1.9f);
		float active = 1f - smooth(phase(progress, .43f, .54f));
		float x = 0f, y = 0f, rx = 0f, ry = 0f, rz = 0f;
		if (part == 0) { rx = -.22f * pull; ry = .20f * flap * active; }
		if (part == 1) rx = .20f * pull;
		if (part == 2 || part == 3) {
			rx = -.35f * pull + .55f * flap * active;
			rz = side * (.18f + .58f * pull) + side * .20f * flap * active;
			x = side * .07f * pull;
		}
		if (part == 4 || part == 5) { rx = .24f * pull - .44f * flap * active; rz = side * .12f * pull; }
		// Sideways offset fades out while the body is swallowed.
		x *= 1f - burp; y -= .04f * pull;
		// Once the body is spat out, rotations shrink to 35%.
		if (progress >= SPIT) { rx *= .35f; rz *= .35f; }
		return new DeathBodyRig.Motion(false, x, y, 0f, rx, ry, rz);
	}

	/**
	 * Returns at once if the scene already has state, so repeated calls keep the first pair of
	 * displays. animate runs straight away so both displays are posed from the current progress.
	 */
	public static void spawn(DeathScene s, Consumer<class_1297> e) {
		if (s.kirbyInhale != null) return;
		State st = new State(); s.kirbyInhale = st;
		st.kirby = display(s, e, "kirby_closed"); st.star = display(s, e, "kirby_star"); animate(s);
	}

	/**
	 * Gives the display an item stack whose model component points to
	 * deathanimation:kirby/<model>, then hands it to the consumer. A failed creation throws, so
	 * State never holds a null display.
	 */
	private static class_8113.class_8122 display(DeathScene s, Consumer<class_1297> e, String model) {
		class_8113.class_8122 d = class_1299.field_42456.method_5883(s.level, class_3730.field_16462);
		if (d == null) throw new IllegalStateException("Could not create Kirby display: " + model);
		d.method_48896(class_811.field_4319);
		class_1799 stack = new class_1799(class_1802.field_8407);
		stack.method_57379(class_9334.field_54199, class_2960.method_60655("deathanimation", "kirby/" + model));
		d.method_48897(stack); d.method_48846(new class_8104(15, 15)); e.accept(d);
		return d;
	}

	public static void animate(DeathScene s) {
		State st = s.kirbyInhale; if (st == null) return;
		float p = s.progress(), floor = (float) (s.floorY - s.y);
		// inhale rises over .16–.32 and falls over .51–.57. burp, reswallow and launch are built
		// the same way, as envelopes between their own progress points.
		float inhale = smooth(phase(p, .16f, .32f)) * (1f - smooth(phase(p, .51f, .57f)));
		float burp = smooth(phase(p, .55f, .62f)) * (1f - smooth(phase(p, .67f, .71f)));
		float reswallow = smooth(phase(p, .62f, .70f));
		float launch = smooth(phase(p, .70f, .78f)) * (1f - smooth(phase(p, .82f, .88f)));
		float wobble = (float) Math.sin(s.age * .48f) * (burp * .035f + inhale * .018f);
		// The mouth is open from .18 until SWALLOW and again from .66 to .84.
		boolean open = p >= .18f && p < SWALLOW || p >= .66f && p < .84f;
		// Swapping only on change avoids copying the stack and rebuilding the render state on
		// every call.
		if (open != st.open) {
			st.open = open;
			setModel(st.kirby, open ? "kirby_open" : "kirby_closed");
		}
		float kx = -1.18f + .02f * (float) Math.sin(s.age * .12f) * inhale, ky = floor + .66f + wobble;
		// At full inhale scale is 1.22, so scaleX = 1.22 × 1.05 ≈ 1.28 and scaleY = 1.22 × 0.965 ≈
		// 1.18: Kirby widens and flattens.
		float scale = 1.18f + inhale * .04f + burp * .17f + reswallow * .025f - launch * .08f;
		float scaleX = scale * (1f + inhale * .05f - burp * .04f);
		float scaleY = scale * (1f - inhale * .035f + burp * .13f);
		float scaleZ = scale;
		set(s, st.kirby, kx, ky, 0f, 0f, s.sceneFacing + 90f + launch * 7f,
			(float) Math.sin(s.age * .40f) * inhale * 3f, scaleX, scaleY, scaleZ);
		// fly runs linearly from LAUNCH to .96. Over that span the star moves 8.2 along local x,
		// bobs through one sine cycle and rolls three full turns (1080°).
		float fly = phase(p, LAUNCH, .96f);
		float starVisible = smooth(phase(p, .67f, .71f)) * (1f - smooth(phase(p, .93f, .99f)));
		float sx = -.20f + 8.2f * fly, sy = floor + 1.12f + .08f * (float) Math.sin(fly * Math.PI * 2d);
		// Star size grows from .06 to 1.01 over .69–.77, and the whole star fades in over .67–.71
		// and out over .93–.99. Depth is only .34 of starVisible, so the star stays flat.
		float star = (.06f + .95f * smooth(phase(p, .69f, .77f))) * starVisible;
		set(s, st.star, sx, sy, 0f, 0f, s.sceneFacing + 90f, fly * 1080f, star, star, .34f * starVisible);
		if (!DeathAnimationConfig.INSTANCE.visualEffects || s.gui) return;
		int particleTick = (int) s.age;
		// Emits at most once per tick, and only on even ticks, even when animate runs several
		// times with the same age.
		if (particleTick == st.particleTick || particleTick % 2 != 0) return;
		st.particleTick = particleTick;
		if (p > .18f && p < SWALLOW) suctionParticles(s, p);
		if (p >= LAUNCH && p < .96f) {
			// Subtracting floor turns the star's origin-relative height into a height above
			// floorY.
			Vector3f rel = world(s, sx, sy - floor, 0f);
			EffectParticles.add(s, class_2398.field_11207, s.x + rel.x, s.floorY + rel.y, s.z + rel.z, .02, .01, 0d);
			if (particleTick % 4 == 0) EffectParticles.add(s, class_2398.field_11248, s.x + rel.x, s.floorY + rel.y, s.z + rel.z, -.06, .02, 0d);
		}
	}

	private static void suctionParticles(DeathScene s, float p) {
		// t moves the spawn point from x = .55 to -.35, toward Kirby. The lane comes from age × 23
		// mod 7, shifted to -3..3 and scaled to ±.36; for age 10, 230 mod 7 = 6 gives z = .36.
		float t = phase(p, .18f, SWALLOW); double x = .55d - .9d * t;
		double z = (Math.floorMod((int) s.age * 23, 7) - 3) * .12d;
		Vector3f local = world(s, (float) x, 1.05f, (float) z);
		// The velocity drifts toward -x and back toward the centre lane.
		Vector3f vel = world(s, -.1f, -.01f, (float) -z * .08f);
		EffectParticles.add(s, class_2398.field_11204, s.x + local.x, s.floorY + local.y, s.z + local.z, vel.x, vel.y, vel.z);
	}

	public static void effects(DeathScene s) {
		// Each sound has its own bit, so it plays once, at the first call after its progress
		// point.
		State st = s.kirbyInhale; if (st == null) return;
		sound(s, st, 1, .17f, "entity.breeze.wind_burst", .45f, .72f);
		sound(s, st, 2, .53f, "entity.generic.eat", .8f, 1.05f);
		sound(s, st, 4, .65f, "entity.player.burp", .55f, 1.2f);
		sound(s, st, 8, .71f, "entity.firework_rocket.launch", .8f, .72f);
		sound(s, st, 16, .95f, "entity.firework_rocket.blast", .55f, 1.15f);
	}

	private static void sound(DeathScene s, State st, int bit, float at, String id, float volume, float pitch) {
		// The bit is set before the config check, so sounds passed while disabled are not replayed
		// if the setting is turned back on.
		if (s.progress() < at || (st.sounds & bit) != 0) return; st.sounds |= bit;
		if (!DeathAnimationConfig.INSTANCE.sounds) return;
		class_3414 event = class_7923.field_41172.method_63535(class_2960.method_60654(id));
		// A sound missing from the registry is skipped, and when s.gui is set the volume is cut to
		// a quarter.
		if (event != null) s.level.method_8486(s.x, s.floorY + 1d, s.z, event, class_3419.field_15248, s.gui ? volume * .25f : volume, pitch, false);
	}

	private static void setModel(class_8113.class_8122 d, String model) {
		// Works on a copy of the current stack so only the model component changes.
		class_1799 stack = d.method_48900().method_7972();
		stack.method_57379(class_9334.field_54199, class_2960.method_60655("deathanimation", "kirby/" + model));
		d.method_48897(stack);
		refresh(d);
	}

	/**
	 * Callers pass y measured from the scene origin; subtracting floor makes it a height above
	 * floorY. Rotation applies yaw, then pitch, then roll. The scale goes into the transformation
	 * while the position is set on the display.
	 */
	private static void set(DeathScene s, class_8113.class_8122 d, float x, float y, float z, float pitch, float yaw, float roll, float sx, float sy, float sz) {
		Vector3f local = world(s, x, y - (float) (s.floorY - s.y), z);
		Quaternionf q = new Quaternionf().rotationY((float) Math.toRadians(yaw)).rotateX((float) Math.toRadians(pitch)).rotateZ((float) Math.toRadians(roll));
		d.method_48849(new class_4590(new Vector3f(), q, new Vector3f(sx, sy, sz), new Quaternionf()));
		d.method_5814(s.x + local.x, s.floorY + local.y, s.z + local.z);
		refresh(d);
	}

	private static void refresh(class_8113 d) {
		// Copies each current coordinate into two more position fields, then replaces the render
		// state through DisplayStateAccess, so the display shows the new pose immediately.
		d.field_6014 = d.field_6038 = d.method_23317(); d.field_6036 = d.field_5971 = d.method_23318(); d.field_5969 = d.field_5989 = d.method_23321();
		DisplayStateAccess access = (DisplayStateAccess) d;
		access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
		access.deathanimations$refreshSubState(false, 1f);
		access.deathanimations$setDirty(false);
	}

	private static Vector3f world(DeathScene s, float x, float y, float z) {
		return new Quaternionf().rotationY((float) Math.toRadians(s.sceneFacing)).transform(new Vector3f(x, y, z));
	}

	/**
	 * Cubic smoothstep on the clamped input, so smooth(.25) = .15625 and smooth(.5) = .5.
	 */
	private static float smooth(float v) { v = class_3532.method_15363(v, 0f, 1f); return v * v * (3f - 2f * v); }
	/**
	 * Linear position of p within [a, b], clamped: phase(.35, .18, .53) ≈ .486.
	 */
	private static float phase(float p, float a, float b) { return class_3532.method_15363((p - a) / (b - a), 0f, 1f); }

	/**
	 * Clearing the state lets a later spawn create fresh displays.
	 */
	public static void discard(DeathScene s) { s.kirbyInhale = null; }
}
