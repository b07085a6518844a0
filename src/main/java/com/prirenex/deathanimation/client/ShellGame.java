/*
 * Runs a cups-and-ball minigame on a small table: the scene's root hides under one of three cups,
 * the cups shuffle through five faster stages, and the viewer has 100 ticks to click the cup that
 * holds it. The constructor builds the whole shuffle up front as a list of timed swaps. The layout
 * at any moment is rebuilt by replaying the swaps that have finished, starting from the first
 * layout. Callers spawn the displays once, advance the game with tick or tickPreview, and place
 * displays each frame through animate, while root tells the scene where and how large to draw. A
 * guess from interact or choosePreview ends the waiting and starts a scripted reveal that ends in
 * finished.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4590;
import net.minecraft.class_742;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One instance belongs to one DeathScene and holds all mutable state for that table, advanced from
 * the scene's tick and render calls.
 */
@Environment(EnvType.CLIENT)
final class ShellGame {
    /**
     * Shuffling starts at tick 40. The ball cup has settled by tick 36, which leaves a short pause
     * before the first swap.
     */
    private static final float SHUFFLE_START = 40F, OPENING_REVEAL_END = 36F;
    /**
     * Guess window and result phase, in ticks; at 20 ticks a second the countdown starts at 5.
     */
    private static final int WAIT_TIMEOUT = 100, RESULT_DURATION = 90;
    /**
     * Reach for picking a cup, counted from the eyes and compared squared (36) in pick.
     */
    private static final double PICK_REACH = 6D;
    /**
     * Stage ends add up from tick 40: 40+3*14=82, +4*8=114, +6*4=138, +10*2.4=162, +16*1.4=184.4.
     * That makes 39 swaps, ending near tick 184.4.
     */
    private static final float[] STAGE_SWAP_LENGTHS = {14F, 8F, 4F, 2.4F, 1.4F};
    private static final int[] STAGE_SWAP_COUNTS = {3, 4, 6, 10, 16};
    /**
     * Index 4 is also the only stage that draws motion-blur trails.
     */
    private static final String[] STAGE_NAMES = {"SLOW", "MEDIUM", "FAST", "REALLY FAST", "MOTION BLUR"};
    /**
     * Local x of the three slots, 0.91 apart, before rotation by the scene facing.
     */
    private static final float[] SLOT_X = {-0.91F, 0F, 0.91F};
    /**
     * CUP_Y is also the origin height of pick's local ray space.
     */
    private static final float CUP_SCALE = 0.72F, TABLE_TOP = 0.30F, CUP_Y = 0.615F;
    private final DeathScene scene;
    /**
     * cupAtSlot maps slot to cup and cupSlot is its inverse. initialCupAtSlot is the layout after
     * the ball cup moves to the middle, and applySwapsUntil rebuilds the other two arrays from it.
     */
    private final int[] cupAtSlot = {0, 1, 2}, initialCupAtSlot = {0, 1, 2}, cupSlot = {0, 1, 2};
    private final List<Swap> swaps = new ArrayList<>();
    /**
     * Indexed by cup id; an entry stays null if creation failed, and every reader skips nulls.
     */
    private final class_8113.class_8122[] cups = new class_8113.class_8122[3];
    /**
     * Two trailing copies for each of the two moving cups.
     */
    private final class_8113.class_8122[][] blurCups = new class_8113.class_8122[2][2];
    private final float[] stageEnds = new float[STAGE_NAMES.length];
    private class_8113.class_8123 message;
    /**
     * Cup id 0-2 hiding the root; fixed for the whole game.
     */
    private final int ballCup;
    private float elapsed, waitTicks, resultTicks;
    /**
     * selectedSlot is -1 on timeout. resultStep is 0 before a choice, 1 for a wrong pick, 2 for a
     * win and 3 for a timeout.
     */
    private int selectedSlot = -1, selectedCup = -1, resultStep;
    private boolean won, waiting, finished, preview;

    static void register() {
        HudElementRegistry.addLast(class_2960.method_60655("deathanimation", "shell_game_timer"), (graphics, delta) -> {
            class_310 client = class_310.method_1551();
            // Draws nothing without a level or local player, or while a screen is open.
            if (!(client.field_1687 == null || client.field_1724 == null || client.field_1755 != null)) {
                class_243 camera = client.field_1773.method_19418().method_71156();
                // Only one countdown is drawn: the eligible game with the smallest method_1028
                // value under 64.
                ShellGame nearest = null; double distance = 64D;
                for (DeathScene active : DeathEffectController.scenes()) {
                    ShellGame game = active.shellGame();
                    // Skips gui scenes, other levels, finished games, and games still shuffling
                    // (not waiting and no result yet).
                    if (game == null || active.gui || active.level != client.field_1687 || game.finished || (!game.waiting && game.resultStep == 0)) continue;
                    double next = camera.method_1028(active.x, game.baseY() + CUP_Y, active.z);
                    if (next < distance) { nearest = game; distance = next; }
                }
                if (nearest != null) nearest.drawHud(graphics);
            }
        });
    }

    private void drawHud(class_332 graphics) {
        class_310 client = class_310.method_1551();
        // Countdown while waiting. WINNER! appears from result tick 10 of a win. LOSER appears at
        // once on timeout, or from tick 32 of a wrong pick after the ball cup has risen. Empty
        // text skips drawing.
        String text = waiting ? Integer.toString(secondsRemaining())
            : resultStep == 2 && resultTicks >= 10F ? "WINNER!" : resultStep == 3 || resultStep == 1 && resultTicks >= 32F ? "LOSER" : "";
        if (text.isEmpty()) return;
        int color = waiting ? 0xFFFFE8A3 : won ? 0xFF63FF83 : 0xFFFF5555;
        Matrix3x2fStack pose = graphics.method_51448(); pose.pushMatrix();
        // Translated to half of method_4486 and 0.18 of method_4502 and scaled 2.5 times. Push and
        // pop keep that scale off the prompt, which is drawn unscaled 28 units lower.
        pose.translate(client.method_22683().method_4486() * .5F, client.method_22683().method_4502() * .18F); pose.scale(2.5F, 2.5F);
        graphics.method_25300(client.field_1772, text, 0, 0, color); pose.popMatrix();
        // After a timeout the prompt shows 0 for the first 20 result ticks, echoing the countdown
        // that ran out.
        String prompt = waiting ? "LEFT-CLICK A CUP" : resultStep == 3 && resultTicks < 20F ? "0" : "";
        if (!prompt.isEmpty()) graphics.method_25300(client.field_1772, prompt, client.method_22683().method_4486() / 2, Math.round(client.method_22683().method_4502() * .18F) + 28, color);
    }

    /**
     * Rounds up and never drops below 0: waitTicks 21 gives ceil(79/20) = 4.
     */
    private int secondsRemaining() { return Math.max(0, (int) Math.ceil((WAIT_TIMEOUT - waitTicks) / 20F)); }

    /**
     * At 100 ticks the round ends as a timeout (slot -1). Otherwise the caption is refreshed every
     * 20 ticks, when the seconds value changes.
     */
    private void tickGuess() {
        waitTicks++;
        if (waitTicks >= WAIT_TIMEOUT) beginChoice(-1);
        else if ((int) waitTicks % 20 == 0) updateGuessMessage();
    }

    /**
     * Snaps the clock to the shuffle end and the scene age to the full animation length, so a
     * large speed step still leaves the final layout before guessing.
     */
    private void startGuessing() { elapsed = shuffleEnd(); scene.age = AnimationCatalog.recipe(scene.animation).ticks(); applySwapsUntil(elapsed); waitTicks = 0; waiting = true; updateGuessMessage(); }
    private void updateGuessMessage() { setMessage("LEFT-CLICK A CUP - " + secondsRemaining(), 0xFFFFE8A3); }

    ShellGame(DeathScene scene) {
        // Mixing in nanoTime means the same scene seed does not repeat the ball position or
        // shuffle.
        this.scene = scene; Random random = new Random(scene.seed ^ System.nanoTime());
        // swapSlots(1, ballCup) moves the ball cup to the middle slot. ballCup 2 turns {0,1,2}
        // into {0,2,1}, and ballCup 1 swaps a slot with itself.
        ballCup = random.nextInt(3); swapSlots(1, ballCup); System.arraycopy(cupAtSlot, 0, initialCupAtSlot, 0, 3);
        int previous = -1; float tick = SHUFFLE_START;
        for (int stage = 0; stage < STAGE_SWAP_COUNTS.length; stage++) {
            for (int count = 0; count < STAGE_SWAP_COUNTS[stage]; count++) {
                // Only adjacent slots trade: pair 0 is slots 0-1 and pair 1 is slots 1-2. A repeat
                // of the previous pair is flipped half the time, so a repeat comes up with chance
                // 1/4.
                float length = STAGE_SWAP_LENGTHS[stage]; int pair = random.nextInt(2);
                if (pair == previous && random.nextBoolean()) pair = 1 - pair; previous = pair;
                // Swaps are laid end to end with no gap.
                int from = pair, to = pair + 1; swaps.add(new Swap(tick, length, from, to)); tick += length;
            }
            stageEnds[stage] = tick;
        }
    }

    /**
     * Requires scene.shellGame() to be non-null. Builds the table from block displays, then the
     * cups, the blur copies and a text label, handing each to add. animate then places them at
     * once.
     */
    static void spawn(DeathScene scene, Consumer<class_1297> add) {
        ShellGame game = scene.shellGame(); game.preview = scene.gui;
        game.block(add, class_2246.field_10075, 0, 0.12F, 0, 2.72F, 0.24F, 1.84F);
        game.block(add, class_2246.field_10374, 0, 0.255F, 0, 2.62F, 0.045F, 1.74F);
        // This layer spans 0.287 ± 0.009, so its top face at 0.296 sits at about TABLE_TOP.
        game.block(add, class_2246.field_10170, 0, 0.287F, 0, 2.48F, 0.018F, 1.64F);
        for (float x : new float[]{-1.13F, 1.13F}) for (float z : new float[]{-0.70F, 0.70F}) game.block(add, class_2246.field_10010, x, -0.19F, z, 0.19F, 0.58F, 0.19F);
        for (int slot = 0; slot < 3; slot++) game.cups[slot] = game.createCup(add, "shell_cup");
        for (int cup = 0; cup < 2; cup++) for (int trail = 0; trail < 2; trail++) game.blurCups[cup][trail] = game.createCup(add, "shell_cup_blur");
        // If the label can't be created, message stays null: setMessage does nothing and caption
        // returns an empty string.
        class_8113.class_8123 label = (class_8113.class_8123) class_1299.field_42457.method_5883(scene.level, class_3730.field_16462);
        if (label != null) {
            label.method_48911(class_2561.method_43470("WATCH THE PLAYER").method_27694(s -> s.method_36139(0xFFF0C2).method_10982(true)));
            label.method_48909((byte) -1); label.method_48910(0x880D1713); label.method_48912((byte) 3); label.method_48847(class_8113.class_8114.field_42409);
            label.method_5875(true); label.method_48849(new class_4590(new Vector3f(), new Quaternionf(), new Vector3f(CUP_SCALE), new Quaternionf())); game.message = label; add.accept(label);
        }
        animate(scene);
    }

    /**
     * Builds a cup display from a stack whose component is set to pilot/<model> in the
     * deathanimation namespace. Returns null if the entity can't be created.
     */
    private class_8113.class_8122 createCup(Consumer<class_1297> add, String model) {
        class_8113.class_8122 display = (class_8113.class_8122) class_1299.field_42456.method_5883(scene.level, class_3730.field_16462);
        if (display == null) return null;
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_54199, class_2960.method_60655("deathanimation", "pilot/" + model));
        display.method_48897(stack); display.method_48896(class_811.field_4319); display.method_5875(true); add.accept(display); return display;
    }

    /**
     * Result events fire on exact counts because resultTicks climbs in whole steps from 0. A wrong
     * pick gets its sound and LOSER at 32, a win gets its sound, WINNER! and a particle at 10, and
     * every result finishes at 90.
     */
    void tick() {
        if (finished) return;
        if (waiting) { tickGuess(); return; }
        if (resultStep > 0) { resultTicks++; if (resultStep == 1 && resultTicks == 32F) { play(class_3417.field_15008, 0.8F, 0.75F); setMessage("LOSER", 0xFFFF5555); } else if (resultStep == 2 && resultTicks == 10F) { play(class_3417.field_14627, 0.8F, 1.1F); setMessage("WINNER!", 0xFF63FF83); EffectParticles.create(class_2398.field_11211, scene.x, baseY() + 0.75D, scene.z, 0, 0.04D, 0); } if (resultTicks >= RESULT_DURATION) finished = true; return; }
        // Floored at 0.05 so the clock always moves forward.
        elapsed += Math.max(0.05F, DeathAnimationConfig.INSTANCE.animationSpeed);
        // Scene age follows the clock but stops at the animation's length.
        scene.age = Math.min(elapsed, AnimationCatalog.recipe(scene.animation).ticks());
        if (elapsed >= SHUFFLE_START && elapsed < shuffleEnd()) setStageMessage(elapsed);
        // Checked after the caption, so the frame that passes the last swap goes straight to
        // guessing.
        if (elapsed >= shuffleEnd()) startGuessing();
    }

    /**
     * Same steps as tick, but the caller passes the speed instead of reading the config.
     */
    void tickPreview(float speed) {
        if (finished) return;
        if (waiting) { tickGuess(); return; }
        if (resultStep > 0) { resultTicks++; if (resultStep == 1 && resultTicks == 32F) { play(class_3417.field_15008, 0.8F, 0.75F); setMessage("LOSER", 0xFFFF5555); } else if (resultStep == 2 && resultTicks == 10F) { play(class_3417.field_14627, 0.8F, 1.1F); setMessage("WINNER!", 0xFF63FF83); EffectParticles.create(class_2398.field_11211, scene.x, baseY() + 0.75D, scene.z, 0, 0.04D, 0); } if (resultTicks >= RESULT_DURATION) finished = true; return; }
        elapsed += Math.max(0.05F, speed); scene.age = Math.min(elapsed, AnimationCatalog.recipe(scene.animation).ticks());
        if (elapsed >= SHUFFLE_START && elapsed < shuffleEnd()) setStageMessage(elapsed);
        if (elapsed >= shuffleEnd()) startGuessing();
    }
    String caption() { return message == null ? "" : message.method_48915().getString(); }
    boolean finished() { return finished; }
    boolean awaitingGuess() { return waiting && !finished; }
    /**
     * Tick budget for a preview run: the shuffle ticks divided by speed, plus the guess window,
     * the result phase and 20 spare. At speed 1 that is 185 + 100 + 90 + 20 = 395.
     */
    int previewWatchdog(float speed) { return (int) Math.ceil(shuffleEnd() / Math.max(0.05F, speed)) + WAIT_TIMEOUT + RESULT_DURATION + 20; }
    /**
     * The root is visible in the opening, then again once the ball cup is up: from result tick 32
     * after a wrong pick, or tick 10 after a win or timeout.
     */
    boolean playerVisible() { return elapsed < OPENING_REVEAL_END || (resultStep == 1 ? resultTicks >= 32F : resultStep >= 2 && resultTicks >= 10F); }

    /**
     * Before tick 36 the root sits at the table center, shrinking with easing from 1 to 0.22 over
     * the first 14 ticks. Afterwards it stays at 0.22 under the ball cup's slot, rotated by the
     * scene facing. Height is given relative to scene.y so it stands at TABLE_TOP above baseY.
     */
    static DeathScene.Root root(DeathScene scene) {
        ShellGame game = scene.shellGame(); if (game == null) return DeathScene.Root.STILL;
        if (game.elapsed < OPENING_REVEAL_END) {
            float shrink = AnimationTimeline.smooth(AnimationTimeline.phase(game.elapsed, 0F, 14F));
            float scale = class_3532.method_16439(shrink, 1F, 0.22F);
            return new DeathScene.Root(0F, (float) (game.baseY() - scene.y) + TABLE_TOP, 0F, 0F, scene.sceneFacing, 0F, scale, scale, scale);
        }
        // Uses the cup-to-slot map from the last applySwapsUntil, so the root jumps to a new slot
        // only once a swap completes.
        float localX = SLOT_X[game.cupSlot[game.ballCup]];
        Vector3f offset = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(new Vector3f(localX, 0F, 0F));
        return new DeathScene.Root(offset.x, (float) (game.baseY() - scene.y) + TABLE_TOP, offset.z, 0F, scene.sceneFacing, 0F, 0.22F, 0.22F, 0.22F);
    }

    /**
     * slot is the slot hit, and distanceSquared is measured in the table's local space from the
     * ray start.
     */
    @Environment(EnvType.CLIENT)
    record CupHit(ShellGame game, int slot, double distanceSquared) {}

    CupHit pick(class_742 player) {
        // Only during an unfinished guess window, outside gui scenes, in the player's own level.
        if (!(awaitingGuess() && !scene.gui && scene.level == player.method_73183())) return null;
        class_310 client = class_310.method_1551();
        class_243 start = player.method_33571(), direction = player.method_5720();
        class_4184 camera = client.field_1773.method_19418();
        // For the local player, when method_19332 holds, the ray starts at the camera and follows
        // its forward vector.
        if (player == client.field_1724 && camera.method_19332()) { start = camera.method_71156(); Vector3fc forward = camera.method_19335(); direction = new class_243(forward.x(), forward.y(), forward.z()); }
        // The ray is lengthened by the camera's gap from the eyes, so reach still counts from the
        // eyes; this is checked again below.
        double cameraOffset = start.method_1022(player.method_33571());
        class_243 end = start.method_1019(direction.method_1029().method_1021(PICK_REACH + cameraOffset));
        // Ray is tested in the table's local space, relative to the cup row
        Quaternionf inverse = new Quaternionf().rotationY((float) Math.toRadians(-scene.sceneFacing));
        // Subtracting the row origin and rotating by minus the facing makes each cup an
        // axis-aligned box at SLOT_X. Rotation preserves lengths, so local distances equal world
        // distances.
        Vector3f localStart = inverse.transform(new Vector3f((float) (start.field_1352 - scene.x), (float) (start.field_1351 - baseY() - CUP_Y), (float) (start.field_1350 - scene.z)));
        Vector3f localEnd = inverse.transform(new Vector3f((float) (end.field_1352 - scene.x), (float) (end.field_1351 - baseY() - CUP_Y), (float) (end.field_1350 - scene.z)));
        class_243 from = new class_243(localStart), to = new class_243(localEnd); int target = -1; double nearest = Double.POSITIVE_INFINITY;
        for (int slot = 0; slot < 3; slot++) {
            // Boxes sit at rest slot positions, which is where cups are while waiting.
            class_8113.class_8122 display = cups[cupAtSlot[slot]]; if (display == null) continue;
            NativePropBounds.Bounds mesh = NativePropBounds.of(display); if (mesh == null) continue;
            Vector3f low = mesh.low(), high = mesh.high();
            // Mesh bounds are scaled like the display, moved to the slot and grown by 0.025 on
            // each side.
            class_238 bounds = new class_238(SLOT_X[slot] + low.x * CUP_SCALE, low.y * CUP_SCALE, low.z * CUP_SCALE, SLOT_X[slot] + high.x * CUP_SCALE, high.y * CUP_SCALE, high.z * CUP_SCALE).method_1014(0.025D);
            // A ray starting inside a box hits at distance 0.
            Optional<class_243> hit = bounds.method_1006(from) ? Optional.of(from) : bounds.method_992(from, to);
            if (hit.isPresent()) { double distance = from.method_1025(hit.get()); if (distance < nearest) { nearest = distance; target = slot; } }
        }
        if (target < 0) return null;
        // World hit point, found by walking the normalized direction the local distance.
        class_243 point = start.method_1019(direction.method_1029().method_1021(Math.sqrt(nearest)));
        // Rejects hits more than 6 blocks from the eyes, even if the camera ray reached them.
        if (player.method_33571().method_1025(point) > PICK_REACH * PICK_REACH) return null;
        // Block raycast from start to the hit point. The cup counts when this ray's type is not
        // field_1332, or its hit is no nearer than the cup, within 0.0001.
        class_3965 obstruction = scene.level.method_17742(new class_3959(start, point, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        return obstruction.method_17783() != class_239.class_240.field_1332 || obstruction.method_17784().method_1025(start) >= nearest - 0.0001D
            ? new CupHit(this, target, nearest) : null;
    }

    /**
     * True only if a cup was hit and the choice was accepted.
     */
    boolean interact(class_742 player) { CupHit hit = pick(player); return hit != null && choose(hit.slot()); }
    /**
     * Refuses slots outside 0-2 and any call after the window closes. A second choice also fails,
     * because beginChoice clears waiting.
     */
    boolean choose(int slot) { if (!awaitingGuess() || slot < 0 || slot > 2 || waitTicks >= WAIT_TIMEOUT) return false; beginChoice(slot); return true; }
    /**
     * Lets a gui preview choose by slot without a ray.
     */
    boolean choosePreview(int slot) { return scene.gui && choose(slot); }

    private void beginChoice(int slot) {
        // Forces the final layout first, so cupAtSlot maps the chosen slot to the cup really
        // there.
        if (!waiting) return; applySwapsUntil(shuffleEnd()); waiting = false; selectedSlot = slot;
        // On timeout the selected cup is the ball cup, so the reveal lifts it.
        selectedCup = selectedSlot < 0 ? ballCup : cupAtSlot[selectedSlot]; won = slot >= 0 && selectedCup == ballCup;
        resultTicks = 0; resultStep = slot < 0 ? 3 : won ? 2 : 1;
        // A timeout gets the losing sound and caption at once. A pick clears the caption until
        // tick shows the result.
        if (slot < 0) { play(class_3417.field_15008, 0.8F, 0.75F); setMessage("LOSER", 0xFFFF5555); }
        else if (won) setMessage("", 0xFF63FF83);
        else { play(class_3417.field_14699, 0.75F, 0.8F); setMessage("", 0xFFFF5555); }
    }

    /**
     * Places every display for this frame; no-op for scenes without a shell game.
     */
    static void animate(DeathScene scene) {
        ShellGame game = scene.shellGame();
        if (game != null) game.renderState();
    }

    private void renderState() {
        // Uses the shuffle end once guessing or showing results. Otherwise it uses the clock plus
        // method_60637(false) times the configured speed, for smooth motion between ticks.
        float now = waiting || resultStep > 0 ? shuffleEnd() : elapsed + class_310.method_1551().method_61966().method_60637(false) * DeathAnimationConfig.INSTANCE.animationSpeed;
        // Clamping keeps a frame from running past the last swap. Only finished swaps are applied,
        // so cupAtSlot still holds the pre-swap cups of the active swap.
        now = Math.min(now, shuffleEnd()); applySwapsUntil(now);
        int activeSwap = -1;
        // Swaps never overlap, so at most one is active.
        for (int i = 0; i < swaps.size(); i++) {
            Swap swap = swaps.get(i);
            if (now >= swap.start && now < swap.start + swap.duration) { activeSwap = i; break; }
        }
        int movingA = -1, movingB = -1; float swapT = 0F;
        if (activeSwap >= 0) {
            Swap s = swaps.get(activeSwap); movingA = cupAtSlot[s.from]; movingB = cupAtSlot[s.to];
            // Smoothstep 3t² − 2t³: t 0.25 gives 0.15625, t 0.5 gives 0.5.
            swapT = class_3532.method_15363((now - s.start) / s.duration, 0F, 1F); swapT = swapT * swapT * (3F - 2F * swapT);
        }
        for (int slot = 0; slot < 3; slot++) {
            int cup = cupAtSlot[slot]; class_8113.class_8122 display = cups[cup]; if (display == null) continue;
            float x = SLOT_X[slot], z = 0F, y = CUP_Y;
            if (activeSwap >= 0 && (cup == movingA || cup == movingB)) {
                Vector3f position = swapPosition(swaps.get(activeSwap), cup == movingA, swapT); x = position.x; z = position.z;
            }
            // The opening lift raises only the ball cup; any result lift below replaces it.
            float lift = openingLift(cup, now);
            if (resultStep > 0) {
                boolean selected = cup == selectedCup;
                // Wrong pick: the chosen cup rises on a sine ease to 0.58 over 8 ticks, holds
                // until 16 and is down by 22, then the ball cup rises from 22 to 32. Win or
                // timeout: the selected cup rises to 0.58 over 10 ticks.
                if (resultStep == 1) {
                    if (selected) { if (resultTicks < 8F) lift = class_3532.method_15374((resultTicks / 8F) * ((float) Math.PI) * 0.5F) * 0.58F; else if (resultTicks < 16F) lift = 0.58F; else if (resultTicks < 22F) lift = 0.58F * (1F - class_3532.method_15374(((resultTicks - 16F) / 6F) * ((float) Math.PI) * 0.5F)); }
                    else if (cup == ballCup && resultTicks >= 22F) lift = class_3532.method_15374(class_3532.method_15363((resultTicks - 22F) / 10F, 0F, 1F)
                        * ((float) Math.PI) * 0.5F) * 0.58F;
                } else if (selected) lift = class_3532.method_15374(class_3532.method_15363(resultTicks / 10F, 0F, 1F) * ((float) Math.PI) * 0.5F) * 0.58F;
            }
            setCup(display, x, y + lift, z, 0F, CUP_SCALE);
        }
        updateMotionBlur(now, activeSwap, movingA, movingB, swapT);
        // The caption floats 1.65 above the base, over the table center.
        if (message != null) { class_243 pos = worldPoint(0F, baseY() + 1.65F, 0F); message.method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }
    }

    /**
     * Holds the ball cup 0.65 up until tick 18, showing the root, then eases it down to rest by
     * tick 36.
     */
    private float openingLift(int cup, float now) {
        if (cup != ballCup) return 0F;
        if (now < 18F) return 0.65F; if (now < OPENING_REVEAL_END) return 0.65F * (1F - AnimationTimeline.smooth(AnimationTimeline.phase(now, 18F, OPENING_REVEAL_END)));
        return 0F;
    }

    private void updateMotionBlur(float now, int activeSwap, int movingA, int movingB, float swapT) {
        // Trails show only while a swap is active in the last stage.
        if (activeSwap < 0 || stageFor(now) != 4) { hideMotionBlur(); return; }
        Swap swap = swaps.get(activeSwap);
        for (int mover = 0; mover < 2; mover++) {
            int cup = mover == 0 ? movingA : movingB;
            for (int trail = 0; trail < 2; trail++) {
                class_8113.class_8122 display = blurCups[mover][trail]; if (display == null) continue;
                // Each trail replays the same arc 0.18 or 0.36 of eased progress behind and is
                // hidden until that lag is passed. At swapT 0.3 the first trail is at 0.12 and the
                // second is hidden.
                float past = swapT - (trail + 1) * 0.18F;
                if (past <= 0F) hideCup(display); else {
                    Vector3f position = swapPosition(swap, cup == movingA, past);
                    float size = trail == 0 ? 0.96F : 0.84F;
                    setCup(display, position.x, CUP_Y, position.z, 0F, CUP_SCALE * size);
                }
            }
        }
    }

    private void hideMotionBlur() {
        for (class_8113.class_8122[] pair : blurCups) for (class_8113.class_8122 display : pair) if (display != null) hideCup(display);
    }

    /**
     * Hides by shrinking to 0.001 rather than removing, so setCup can show the display again.
     */
    private void hideCup(class_8113.class_8122 display) { display.method_48849(new class_4590(new Vector3f(), new Quaternionf(), new Vector3f(0.001F), new Quaternionf())); }

    // Two cups trade places along opposite halves of a circle around the pair's midpoint
    private static Vector3f swapPosition(Swap swap, boolean first, float easedProgress) {
        // For slots 0 and 1, middle is -0.455 and radius 0.455. The first cup runs from x -0.91 to
        // 0 through z +0.455 at halfway. The second, with sign -1, runs from 0 to -0.91 through z
        // -0.455, so their paths don't meet.
        float middle = (SLOT_X[swap.from] + SLOT_X[swap.to]) * 0.5F, radius = (SLOT_X[swap.to] - SLOT_X[swap.from]) * 0.5F;
        float angle = (float) Math.PI * easedProgress, sign = first ? 1F : -1F;
        return new Vector3f(middle - sign * radius * (float) Math.cos(angle), CUP_Y, sign * radius * (float) Math.sin(angle));
    }

    /**
     * First stage whose end is after now, and the last stage once past all ends: tick 90 gives
     * stage 1.
     */
    private int stageFor(float now) {
        for (int stage = 0; stage < stageEnds.length; stage++) if (now < stageEnds[stage]) return stage;
        return stageEnds.length - 1;
    }

    private void setStageMessage(float now) { int stage = stageFor(now); setMessage(STAGE_NAMES[stage] + " - TRACK THE PLAYER", 0xFFFFE8A3); }

    /**
     * Replays from the first layout on every call, so the result depends only on now and not on
     * earlier calls. A swap counts only once it has fully finished.
     */
    private void applySwapsUntil(float now) {
        System.arraycopy(initialCupAtSlot, 0, cupAtSlot, 0, 3);
        for (Swap swap : swaps) if (now >= swap.start + swap.duration) swapSlots(swap.from, swap.to);
        for (int slot = 0; slot < 3; slot++) cupSlot[cupAtSlot[slot]] = slot;
    }

    /**
     * About 184.4; the list is never empty because every stage count is positive.
     */
    private float shuffleEnd() { Swap last = swaps.getLast(); return last.start + last.duration; }

    /**
     * Also refreshes the cup-to-slot inverse after the trade.
     */
    private void swapSlots(int a, int b) {
        int cup = cupAtSlot[a]; cupAtSlot[a] = cupAtSlot[b]; cupAtSlot[b] = cup;
        for (int slot = 0; slot < 3; slot++) cupSlot[cupAtSlot[slot]] = slot;
    }

    /**
     * Positions a display at a local table point, facing the scene direction plus yaw, at uniform
     * scale.
     */
    private void setCup(class_8113.class_8122 display, float x, float y, float z, float yaw, float scale) {
        class_243 pos = worldPoint(x, baseY() + y, z); Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing + yaw));
        display.method_48849(new class_4590(new Vector3f(), facing, new Vector3f(scale), new Quaternionf()));
        display.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /**
     * Shifting by minus half the size, rotated with the facing, centers the scaled block on the
     * given point instead of starting at its corner.
     */
    private void block(Consumer<class_1297> add, class_2248 block, float x, float y, float z, float sx, float sy, float sz) {
        class_8113.class_8115 display = (class_8113.class_8115) class_1299.field_42460.method_5883(scene.level, class_3730.field_16462); if (display == null) return;
        display.method_48883(block.method_9564()); display.method_5875(true);
        Quaternionf rotation = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        Vector3f size = new Vector3f(sx, sy, sz), offset = rotation.transform(new Vector3f(size).mul(-0.5F));
        display.method_48849(new class_4590(offset, rotation, size, new Quaternionf()));
        class_243 pos = worldPoint(x, baseY() + y, z); display.method_5814(pos.field_1352, pos.field_1351, pos.field_1350); add.accept(display);
    }

    /**
     * Gui scenes build at the scene height, world scenes at the floor height.
     */
    private double baseY() { return scene.gui ? scene.y : scene.floorY; }

    private class_243 worldPoint(float localX, double worldY, float localZ) {
        Vector3f offset = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(new Vector3f(localX, 0F, localZ));
        return new class_243(scene.x + offset.x, worldY, scene.z + offset.z);
    }

    private void setMessage(String value, int color) { if (message == null) return; message.method_48911(class_2561.method_43470(value).method_27694(s -> s.method_36139(color).method_10982(true))); message.method_48909((byte) -1); }
    /**
     * Plays at the table only when sounds are enabled in the config.
     */
    private void play(class_3414 sound, float volume, float pitch) { if (DeathAnimationConfig.INSTANCE.sounds) scene.level.method_8486(scene.x, baseY() + 0.5D, scene.z, sound, class_3419.field_15248, volume, pitch, false); }

    /**
     * A precomputed swap: start tick, length, and the two adjacent slots traded.
     */
    @Environment(EnvType.CLIENT)
    private record Swap(float start, float duration, int from, int to) {}
}
