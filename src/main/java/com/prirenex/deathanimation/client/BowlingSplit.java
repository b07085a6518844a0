/*
 * Runs a client-side bowling death scene in which a ball rolls down a lane, knocks the player over
 * and scatters ten pins. spawn creates the pin, ball and result-text props once and stores them in
 * a State on the scene. Each animate call then steps a per-tick pin simulation up to the scene age
 * and repositions every prop. The ball's drawn position follows scene progress directly, while
 * contact, pin-to-pin collisions and toppling advance in whole ticks, so moving the age backwards
 * resets and replays from tick zero. root tips the player body over during a fixed progress
 * window, and pose returns the same fixed Motion for every valid part.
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
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class BowlingSplit {
    private static final int PIN_COUNT = 10;
    /**
     * Ball z offsets in scene-local space before rotation by sceneFacing; the end lies past the
     * last pin row at 2.47, so the ball passes right through the rack.
     */
    private static final float BALL_START_Z = -4.1F;
    private static final float BALL_END_Z = 3.15F;
    /**
     * Progress window for the ball's roll; ballZ and updateBall both use it, so the simulated ball
     * and the drawn ball stay in step.
     */
    private static final float BALL_TRAVEL_START = 0.095F;
    private static final float BALL_TRAVEL_END = 0.400F;
    /**
     * Local z the ball must cross between two ticks to count as hitting the player; pins cannot be
     * struck before that crossing.
     */
    private static final float PLAYER_CONTACT_Z = -0.50F;
    private static final float PLAYER_FALL_START = 0.245F;
    private static final float PLAYER_FALL_END = 0.490F;
    private static final float PIN_HEIGHT = 1.08F;
    private static final float PIN_ROW_SPACING = 0.43F;
    private static final float PIN_COLUMN_SPACING = 0.46F;

    private BowlingSplit() {
    }

    @Environment(EnvType.CLIENT)
    static final class State {
        final Pin[] pins = new Pin[PIN_COUNT];
        class_8113.class_8122 ball;
        class_8113.class_8123 finish;
        /**
         * -1 means no tick has been stepped yet, so the first animate steps tick 0.
         */
        int simulatedTick = -1;
        /**
         * Pin hits counted since the last clatter sound; animate plays them as one batched sound.
         */
        int pendingHits;
        /**
         * Starts far in the past so the first batch of hits passes the 2.2 age gap check at once.
         */
        float lastSoundAge = -100.0F;
        boolean ballHit;
        boolean ballImpactSounded;
        boolean playerHit;
    }

    @Environment(EnvType.CLIENT)
    private static final class Pin {
        final class_8113.class_8122 display;
        final float homeX;
        final float homeZ;
        float x;
        float z;
        float vx;
        float vz;
        float angle;
        float omega;
        float tipX;
        float tipZ;
        boolean hit;

        Pin(class_8113.class_8122 display, float x, float z) {
            this.display = display;
            this.homeX = x;
            this.homeZ = z;
            this.x = x;
            this.z = z;
        }
    }

    static DeathScene.Root root(DeathScene scene) {
        // Tilt grows with the smoothed phase between PLAYER_FALL_START and PLAYER_FALL_END and is
        // scaled to at most 90 degrees.
        float fall = AnimationTimeline.smooth(
                AnimationTimeline.phase(scene.progress(), PLAYER_FALL_START, PLAYER_FALL_END));
        return new DeathScene.Root(
                0.0F,
                0.0F,
                0.0F,
                90.0F * fall,
                scene.sceneFacing,
                0.0F,
                1.0F,
                1.0F,
                1.0F,
                0.0F);
    }

    static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        // Only parts 0 to 5 are accepted; any other index throws rather than returning a neutral
        // pose.
        if (part < 0 || part >= 6) {
            throw new IllegalArgumentException("Unknown player body part " + part);
        }
        return new DeathBodyRig.Motion(false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    static void spawn(DeathScene scene, Consumer<class_1297> add) {
        // Repeated calls are ignored, so one scene never owns two sets of props.
        if (scene.bowlingSplit != null) {
            return;
        }
        State state = new State();
        scene.bowlingSplit = state;
        // A 1-2-3-4 triangle whose rows are 0.43 apart starting at z 1.18, with neighbours in a
        // row 0.46 apart; the index order fixes which Pin gets which home spot.
        float[][] rack = {
                {0.0F, 1.18F},
                {-0.23F, 1.6099999F},
                {0.23F, 1.6099999F},
                {-0.46F, 2.04F},
                {0.0F, 2.04F},
                {0.46F, 2.04F},
                {-0.69F, 2.4699998F},
                {-0.23F, 2.4699998F},
                {0.23F, 2.4699998F},
                {0.69F, 2.4699998F}
        };
        for (int i = 0; i < PIN_COUNT; i++) {
            state.pins[i] = new Pin(item(scene, add, "bowling_pin"), rack[i][0], rack[i][1]);
        }
        state.ball = item(scene, add, "bowling_ball");
        state.finish = text(scene, add);
        // Places every prop right away instead of waiting for the next frame.
        animate(scene);
    }

    static void animate(DeathScene scene) {
        State state = scene.bowlingSplit;
        if (state == null) {
            return;
        }
        float p = scene.progress();
        // Whole ticks of scene age, clamped so a negative age still simulates tick 0.
        int target = Math.max(0, (int) scene.age);
        // Rewinding (e.g. scrubbing a preview) replays the simulation from the start
        if (target < state.simulatedTick) {
            reset(state);
        }
        // Every skipped tick is stepped in order, so the pin outcome depends only on the age and
        // not on the frame rate.
        while (state.simulatedTick < target) {
            state.simulatedTick++;
            step(scene, state, state.simulatedTick);
        }
        // Drawn from continuous progress, so the ball moves smoothly between simulation ticks.
        updateBall(scene, state, p);
        for (Pin pin : state.pins) {
            updatePin(scene, pin);
        }
        updateFinish(scene, state, p);

        // Hits keep accumulating until a sound is allowed: at least 2.2 age units since the last
        // one, not in GUI or preview, and sounds enabled.
        if (state.pendingHits > 0
                && scene.age - state.lastSoundAge >= 2.2F
                && !scene.gui
                && !scene.preview
                && DeathAnimationConfig.INSTANCE.sounds) {
            int hits = state.pendingHits;
            state.pendingHits = 0;
            state.lastSoundAge = scene.age;
            // For example, 1 hit gives 0.33, 3 hits give 0.55, and 5 hits would give 0.77 but are
            // capped at 0.75; three or more hits also switch sound and drop the pitch to 0.82.
            float volume = Math.min(0.75F, 0.22F + hits * 0.11F);
            scene.level.method_8486(scene.x, scene.floorY + 0.16, scene.z + 1.0, hits >= 3
                            ? class_3417.field_14833
                            : class_3417.field_14699,
                    class_3419.field_15248, volume, hits >= 3 ? 0.82F : 1.35F, false);
        }
        if (state.ballHit && !state.ballImpactSounded) {
            // Marked done even when the sound is suppressed, so it never plays late within the
            // same run.
            state.ballImpactSounded = true;
            if (DeathAnimationConfig.INSTANCE.sounds && !scene.gui && !scene.preview) {
                scene.level.method_8486(scene.x, scene.floorY + 0.42, scene.z + PLAYER_CONTACT_Z,
                        class_3417.field_14833, class_3419.field_15248, 0.72F, 0.88F, false);
            }
        }
        // While progress is below 0.425 after the hit, two particles spawn on every third whole
        // tick, randomly spread around the contact point.
        if (!scene.gui
                && DeathAnimationConfig.INSTANCE.visualEffects
                && state.ballHit
                && p < 0.425F
                && (int) scene.age % 3 == 0) {
            for (int i = 0; i < 2; i++) {
                EffectParticles.add(scene, class_2398.field_11204,
                        scene.x + (Math.random() - 0.5) * 0.75,
                        scene.floorY + 0.04 + Math.random() * 0.20,
                        scene.z + PLAYER_CONTACT_Z + (Math.random() - 0.5) * 0.65,
                        (Math.random() - 0.5) * 0.06,
                        0.025 + Math.random() * 0.025,
                        (Math.random() - 0.5) * 0.06);
            }
        }
    }

    private static void step(DeathScene scene, State state, int tick) {
        // Converts the tick back into progress, using the same mapping the displayed ball uses; on
        // tick 0 previousZ equals ballZ, so ballSpeed is 0.
        float ticks = AnimationCatalog.recipe(scene.animation).ticks();
        float ballZ = ballZ(tick, ticks);
        float previousZ = ballZ(Math.max(0, tick - 1), ticks);
        float ballSpeed = ballZ - previousZ;

        // The crossing test fires on a single tick and is latched, so the player is hit only once
        // per run.
        if (!state.playerHit && previousZ < PLAYER_CONTACT_Z && ballZ >= PLAYER_CONTACT_Z) {
            state.playerHit = true;
            state.ballHit = true;
        }

        for (Pin pin : state.pins) {
            if (pin.hit || !state.playerHit) {
                continue;
            }
            // Squared x/z distance from the ball at (0, ballZ); for example, a pin at (0.23, 1.61)
            // with the ball at 1.40 gives 0.0529 + 0.0441 = 0.097, under the 0.152 limit, so it is
            // struck.
            float d2 = pin.x * pin.x + (pin.z - ballZ) * (pin.z - ballZ);
            if (d2 < 0.39F * 0.39F) {
                float dx = pin.x;
                float dz = pin.z - ballZ;
                float len = (float) Math.sqrt(dx * dx + dz * dz);
                // A ball centred exactly on a pin has no direction, so a fixed push mostly along
                // +z is used instead.
                if (len < 0.001F) {
                    dx = 0.08F;
                    dz = 0.99F;
                    len = 1.0F;
                }
                // Push away from the ball, with strength at least 0.12 and otherwise 1.65 times
                // the ball's per-tick z speed.
                impulse(pin, dx / len, dz / len, Math.max(0.12F, ballSpeed * 1.65F));
                state.pendingHits++;
                pin.hit = true;
            }
        }

        // Pin-to-pin collisions; fallen pins take up more room
        for (int i = 0; i < PIN_COUNT; i++) {
            for (int j = i + 1; j < PIN_COUNT; j++) {
                Pin a = state.pins[i];
                Pin b = state.pins[j];
                float dx = b.x - a.x;
                float dz = b.z - a.z;
                float dist2 = dx * dx + dz * dz;
                // Reach is 0.21 per standing pin and 0.37 once tilted past 0.72 rad; two standing
                // neighbours need 0.42, less than the rack's closest spacing of about 0.46 to
                // 0.49, so an untouched rack never collides.
                float reach = (a.angle > 0.72F ? 0.37F : 0.21F) + (b.angle > 0.72F ? 0.37F : 0.21F);
                // Exactly coincident pins are skipped because dividing by a zero distance would
                // give NaN normals.
                if (dist2 >= reach * reach || dist2 < 0.0000001F) {
                    continue;
                }
                float dist = (float) Math.sqrt(dist2);
                float nx = dx / dist;
                float nz = dz / dist;
                float relative = (b.vx - a.vx) * nx + (b.vz - a.vz) * nz;
                // Only pins moving toward each other are handled; overlapping pins that are
                // already separating keep drifting apart.
                if (relative >= 0.0F) {
                    continue;
                }
                // Each pin moves out by 35% of the overlap, removing 70% of it per tick.
                float correction = (reach - dist) * 0.35F;
                a.x -= nx * correction;
                a.z -= nz * correction;
                b.x += nx * correction;
                b.z += nz * correction;
                // The relative normal speed changes by 1.22 times the closing speed, so an
                // approach at 0.1 turns into a separation at 0.022.
                float impact = -1.22F * relative * 0.5F;
                a.vx -= impact * nx;
                a.vz -= impact * nz;
                b.vx += impact * nx;
                b.vz += impact * nz;
                // A standing pin knocked by another gets its own tipping impulse away from the
                // other pin and counts as a hit for the sound.
                if (!a.hit) {
                    impulse(a, -nx, -nz, Math.max(0.13F, impact * 1.35F));
                    state.pendingHits++;
                }
                if (!b.hit) {
                    impulse(b, nx, nz, Math.max(0.13F, impact * 1.35F));
                    state.pendingHits++;
                }
            }
        }

        for (Pin pin : state.pins) {
            if (pin.hit) {
                // sin(angle + 0.04) keeps a just-hit upright pin falling, and the argument is
                // capped at 1.56 so the push stays positive near flat.
                pin.omega += 0.027F * (float) Math.sin(Math.min(1.56F, pin.angle + 0.04F));
            }
            pin.omega *= pin.hit ? 0.955F : 0.88F;
            // Tilt is capped at 1.58 rad, just over a quarter turn, so a pin comes to rest lying
            // down.
            pin.angle = Math.min(1.58F, pin.angle + pin.omega);
            // Pins only slide once tilted past 1.16 rad; before that their velocity merely decays
            // faster, which keeps them near their spot while toppling.
            if (pin.angle > 1.16F) {
                pin.x += pin.vx;
                pin.z += pin.vz;
                pin.vx *= 0.91F;
                pin.vz *= 0.91F;
            } else {
                pin.vx *= 0.72F;
                pin.vz *= 0.72F;
            }
            // Tiny residual velocities are zeroed so settled pins stop drifting.
            if (Math.abs(pin.vx) + Math.abs(pin.vz) < 0.001F) {
                pin.vx = 0.0F;
                pin.vz = 0.0F;
            }
            if (pin.angle > 1.55F) {
                pin.omega *= 0.62F;
            }
        }
    }

    /**
     * Callers pass a unit direction; speed gains 20% of strength along it, the fall direction
     * becomes the latest push, and omega is raised but never lowered. For example, strength 0.12
     * adds 0.024 speed and sets omega to at least 0.134.
     */
    private static void impulse(Pin pin, float dx, float dz, float strength) {
        pin.vx += dx * strength * 0.20F;
        pin.vz += dz * strength * 0.20F;
        pin.tipX = dx;
        pin.tipZ = dz;
        pin.omega = Math.max(pin.omega, 0.10F + strength * 0.28F);
        pin.hit = true;
    }

    private static void reset(State state) {
        // Restores the spawn values; the default tip direction (0, 1) is used by updatePin before
        // a pin has been hit.
        state.simulatedTick = -1;
        state.pendingHits = 0;
        state.ballHit = false;
        state.ballImpactSounded = false;
        state.playerHit = false;
        for (Pin pin : state.pins) {
            pin.x = pin.homeX;
            pin.z = pin.homeZ;
            pin.omega = 0.0F;
            pin.angle = 0.0F;
            pin.vz = 0.0F;
            pin.vx = 0.0F;
            pin.tipX = 0.0F;
            pin.tipZ = 1.0F;
            pin.hit = false;
        }
    }

    private static float ballZ(int tick, float ticks) {
        float p = tick / ticks;
        float travel = AnimationTimeline.smooth(
                AnimationTimeline.phase(p, BALL_TRAVEL_START, BALL_TRAVEL_END));
        return class_3532.method_16439(travel, BALL_START_Z, BALL_END_Z);
    }

    private static void updateBall(DeathScene scene, State state, float p) {
        float travel = AnimationTimeline.smooth(
                AnimationTimeline.phase(p, BALL_TRAVEL_START, BALL_TRAVEL_END));
        float z = class_3532.method_16439(travel, BALL_START_Z, BALL_END_Z);
        // 7.25 is the ball's full z travel, so roll equals distance rolled divided by 0.23.
        float roll = travel * 7.25F / 0.23F;
        Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        Quaternionf rotation = new Quaternionf().rotationX(roll);
        // Rolls about local X first, then turns by the scene facing.
        rotation.premul(facing);
        // After progress 0.46 the ball is shrunk to a near-zero scale instead of being removed.
        float visible = p < 0.460F ? 1.0F : 0.0001F;
        state.ball.method_48849(new class_4590(
                new Vector3f(),
                rotation,
                new Vector3f(0.46F * visible),
                new Quaternionf()));
        Vector3f pos = facing.transform(new Vector3f(
                0.0F,
                (float) (scene.floorY - scene.y) + 0.31F,
                z));
        place(state.ball, scene.x + pos.x, scene.y + pos.y, scene.z + pos.z);
    }

    private static void updatePin(DeathScene scene, Pin pin) {
        Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        float horizontal = (float) Math.sin(pin.angle) * PIN_HEIGHT * 0.47F;
        // Axis (tipZ, 0, -tipX) is horizontal and perpendicular to the fall direction, so rotating
        // by angle about it tips the pin's top toward (tipX, tipZ).
        Vector3f axis = new Vector3f(pin.tipZ, 0.0F, -pin.tipX);
        if (axis.lengthSquared() < 0.01F) {
            axis.set(1.0F, 0.0F, 0.0F);
        }
        axis.normalize();
        Quaternionf tip = new Quaternionf().rotationAxis(pin.angle, axis.x, axis.y, axis.z);
        Quaternionf rotation = new Quaternionf(facing).mul(tip);
        // Standing (angle 0), the centre is 0.08 + 0.54 = 0.62 above the floor; lying flat near a
        // quarter turn it is about 0.33 up and shifted about 0.51 along the fall direction.
        Vector3f center = new Vector3f(
                pin.x + pin.tipX * horizontal,
                (float) (scene.floorY - scene.y) + 0.08F
                        + PIN_HEIGHT * 0.50F * (float) Math.cos(pin.angle)
                        + 0.25F * (float) Math.sin(pin.angle),
                pin.z + pin.tipZ * horizontal);
        // Transformed in place so the local layout follows sceneFacing, the same way as the ball
        // and text.
        facing.transform(center);
        pin.display.method_48849(new class_4590(
                new Vector3f(),
                rotation,
                new Vector3f(0.52F, PIN_HEIGHT, 0.52F),
                new Quaternionf()));
        place(pin.display, scene.x + center.x, scene.y + center.y, scene.z + center.z);
    }

    private static class_8113.class_8122 item(DeathScene scene, Consumer<class_1297> add, String model) {
        // Creates the prop, points its item stack at the "deathanimation" model "mass/<model>" and
        // passes it to add, while returning it so State can keep moving it.
        class_8113.class_8122 display = (class_8113.class_8122) class_1299.field_42456.method_5883(scene.level,
                class_3730.field_16462);
        if (display == null) {
            throw new IllegalStateException("Could not create bowling prop");
        }
        display.method_48896(class_811.field_4319);
        class_1799 stack = new class_1799(class_1802.field_8620);
        stack.method_57379(class_9334.field_54199, class_2960.method_60655("deathanimation", "mass/" + model));
        display.method_48897(stack);
        display.method_48846(new class_8104(15, 15));
        add.accept(display);
        return display;
    }

    private static class_8113.class_8123 text(DeathScene scene, Consumer<class_1297> add) {
        // Creates the "STRIKE!" result text and starts it with the same 0 value that updateFinish
        // writes while the result is not shown.
        class_8113.class_8123 display = (class_8113.class_8123) class_1299.field_42457.method_5883(scene.level,
                class_3730.field_16462);
        if (display == null) {
            throw new IllegalStateException("Could not create bowling result text");
        }
        display.method_48911(class_2561.method_43470("STRIKE!")
                .method_27694(style -> style.method_36139(0xFFD84A).method_10982(true)));
        display.method_48909((byte) 0);
        display.method_48910(0);
        display.method_48912((byte) 1);
        display.method_48847(class_8113.class_8114.field_42409);
        add.accept(display);
        return display;
    }

    private static void updateFinish(DeathScene scene, State state, float p) {
        // Shown only after the player was hit and while progress is in [0.76, 0.97).
        boolean show = state.playerHit && p >= 0.76F && p < 0.97F;
        state.finish.method_48909((byte) (show ? 255 : 0));
        Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        // Placed 2.45 above the floor and 1.45 down the lane along the scene facing.
        Vector3f pos = facing.transform(new Vector3f(0.0F, (float) (scene.floorY - scene.y) + 2.45F, 1.45F));
        place(state.finish, scene.x + pos.x, scene.y + pos.y, scene.z + pos.z);
    }

    // Moves the entity without interpolation and refreshes the display's cached render state
    private static void place(class_1297 entity, double x, double y, double z) {
        entity.method_5814(x, y, z);
        entity.field_6014 = entity.field_6038 = entity.method_23317();
        entity.field_6036 = entity.field_5971 = entity.method_23318();
        entity.field_5969 = entity.field_5989 = entity.method_23321();
        if (entity instanceof class_8113 display) {
            DisplayStateAccess access = (DisplayStateAccess) display;
            access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
            access.deathanimations$refreshSubState(false, 1.0F);
            access.deathanimations$setDirty(false);
        }
    }

    static void discard(DeathScene scene) {
        // Only the State reference is dropped; a later spawn call then builds a new set of props.
        scene.bowlingSplit = null;
    }
}
