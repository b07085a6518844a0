/*
 * Drives one client-side death animation. The constructor copies the source entity's identity,
 * facing and motion into a separate avatar entity, then creates whichever specialised helpers the
 * chosen animation needs. Each client tick, tick() advances age by the configured speed and steps
 * the active helper or the built-in fragment physics. Render-time queries (progress, root, rig,
 * tint, bodyVisible, renderBounds, pieces) read that state with the partial tick mixed in. Most
 * queries resolve by precedence: a dedicated helper answers first, then the AnimationCatalog
 * recipe, then a built-in switch over the animation. After the timeline ends, resting ticks
 * accumulate until expired() reports true, and discard() removes the avatar, the props and helper
 * state kept outside the scene.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_572;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.minecraft.class_922;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class DeathScene {
    /**
     * Progress fraction at which the lightning strike lands. From this point tint turns the body
     * black and fragmentStart lets the jointed ragdoll begin simulating.
     */
    static final float LIGHTNING_IMPACT = 0.24F;
    /**
     * Progress fraction at which the OPPONENT animation hands the body from keyframed poses to the
     * jointed ragdoll, via fragmentStart.
     */
    private static final float OPPONENT_COLLAPSE = 0.62F;
    public final DeathAnimationConfig.Animation animation;
    public final DeathAvatar avatar;
    public final int sourceId;
    public final String sourceName;
    public final boolean preview;
    public final boolean gui;
    public final class_638 level;
    /**
     * Built in the constructor from the source UUID and the entity id. It seeds the constructor's
     * random draws and every per-part fragment random, so a rebuilt simulation reproduces the same
     * heading, variant and debris.
     */
    public final long seed;
    /**
     * True on roughly one in ten BATCH01_AIRLOCK_VERDICT scenes, decided by the first draw of the
     * seeded random.
     */
    final boolean ejectedImpostor;
    /**
     * Extra entities owned by the scene; discard() removes each one and then empties the list.
     */
    public final List<class_1297> props = new ArrayList<>();
    public final float heading;
    /**
     * Yaw that aligns a scene-aligned catalog recipe with the source's facing; it is 0 in the GUI
     * and for recipes that are not scene aligned.
     */
    public final float sceneFacing;
    public class_8685 opponentSkin;
    public final UUID sourceUuid;
    public final double x;
    public final double y;
    public final double z;
    /**
     * Animation time in ticks, already scaled by animationSpeed; progress divides it by
     * AnimationTimeline.ticks.
     */
    public float age;
    public boolean playbackRenderObserved;
    /**
     * Counts ticks spent after age has reached the end of the timeline; expired() compares it with
     * the rest length for this animation.
     */
    private int restingTicks;
    public int sounded;
    public int emitted;
    /**
     * Support height found under the origin at construction, used by the fixed render boxes and by
     * the shell game's reach check.
     */
    public double floorY;
    float banHammerCrown = Float.NaN;
    /**
     * One slot per body part, indexed by Part ordinal. In the non-jointed path a slot stays null
     * until that part has spawned.
     */
    private BodyFragment[] fragments;
    private DeathBodyRig.Geometry[] geometry;
    private Vector3f[] centers;
    /**
     * Physics steps already run since fragmentStart; simulate advances it to the target step
     * derived from age.
     */
    private int simulated;
    private JointedRagdoll ragdoll;
    private HangingRagdoll hanging;
    private BulletImpactRagdoll bullet;
    private GoldStatue gold;
    private AcrobaticRagdoll acrobatics;
    private LaserGridSegmentation laserGrid;
    private ShellGame shellGame;
    DustfallSand dustfallSand;
    NestedDollClose nestedDoll;
    CalendarBoneDust calendarDust;
    PhotocopierMassProduction.State photocopier;
    PaperShredderStrip.State paperShredder;
    WashingMachineCycle.State washer;
    DominoBridgeCollapse.State dominoBridge;
    BowlingSplit.State bowlingSplit;
    ClawMachinePrizeDrop.State clawMachine;
    PaperAirplaneFold.State paperAirplane;
    KirbyInhaleStarSpit.State kirbyInhale;
    public final class_243 inheritedVelocity;
    /**
     * Seeded value in [-1, 1) that varies the RAGDOLL body-part tilt from scene to scene.
     */
    private final float variant;

    /**
     * Builds the scene at origin rather than at the source's current position. It throws
     * IllegalArgumentException, before any state or entity is created, when the release profile
     * excludes the animation.
     */
    public DeathScene(class_638 level, class_742 source, DeathAnimationConfig.Animation animation, int entityId,
            boolean preview, boolean gui, class_243 origin) {
        if (!ReleaseProfile.allows(animation)) {
            throw new IllegalArgumentException("Animation excluded from this build: " + animation);
        }
        this.level = level;
        this.animation = animation;
        this.preview = preview;
        this.gui = gui;
        this.sourceId = source.method_5628();
        this.sourceName = source.method_5477().getString();
        this.sourceUuid = source.method_5667();
        // entityId * 31L is evaluated in long arithmetic, so large ids cannot overflow int before
        // the XOR; for example an id of 2 contributes 62.
        this.seed = source.method_5667().getLeastSignificantBits() ^ entityId * 31L;
        // Because && short-circuits, the impostor roll only consumes a draw for that one
        // animation. For every other animation, heading is the first draw and variant the second.
        Random random = new Random(this.seed);
        this.ejectedImpostor = animation == DeathAnimationConfig.Animation.BATCH01_AIRLOCK_VERDICT && random.nextInt(10) == 0;
        this.heading = random.nextFloat() * 360f;
        this.variant = random.nextFloat() * 2f - 1f;
        this.x = origin.field_1352;
        this.y = origin.field_1351;
        this.z = origin.field_1350;
        // Passes a 2.0 range and the origin height to BodyFragment.support; the result becomes the
        // floor used by bounds and the shell game.
        this.floorY = BodyFragment.support(level, origin, 2.0, this.y);
        this.avatar = new DeathAvatar(level, source, entityId);
        // Copies the source's model part state onto the avatar so the first animated frame starts
        // from the source's pose.
        this.avatar.copyModelParts(source);
        var recipe = AnimationCatalog.contains(animation) ? AnimationCatalog.recipe(animation) : null;
        boolean sceneAligned = recipe != null && recipe.sceneAligned();
        // Example: for a scene-aligned recipe outside the GUI with source.field_6283 at 30,
        // sceneFacing is 150. In the GUI it is always 0.
        this.sceneFacing = gui || !sceneAligned ? 0f : 180f - source.field_6283;
        // GUI previews and scene-aligned recipes set all five avatar rotation fields to 180, so
        // the body faces one fixed direction and sceneFacing alone carries the world orientation.
        if (gui || sceneAligned) {
            this.avatar.method_36456(180f);
            this.avatar.field_6220 = 180f;
            this.avatar.field_6283 = 180f;
            this.avatar.field_6259 = 180f;
            this.avatar.field_6241 = 180f;
        }
        // Syncing the old position right after placement keeps the first interpolated frame from
        // sliding in from wherever the avatar was spawned.
        this.avatar.method_5814(this.x, this.y, this.z);
        this.avatar.syncOldPosition();
        class_243 motion = source.method_18798();
        class_243 traveled = source.method_73189().method_1020(new class_243(source.field_6038, source.field_5971, source.field_5989));
        // Takes whichever of the reported motion and the last-tick displacement has the larger
        // method_1027, so a source moved by position updates rather than by velocity still passes
        // its momentum on. MotionHistory.atDeath makes the final choice.
        this.inheritedVelocity = MotionHistory.atDeath(source, motion.method_1027() > traveled.method_1027() ? motion : traveled);
        this.opponentSkin = AttackerTracker.skinFor(source);
        // Each helper is created at most once, here. Later queries test these fields for null to
        // decide which behaviour applies.
        if (animation == DeathAnimationConfig.Animation.DUST) {
            this.dustfallSand = new DustfallSand();
        }
        if (animation == DeathAnimationConfig.Animation.PILOT_NESTED_DOLLS) {
            this.nestedDoll = new NestedDollClose(this);
        }
        if (animation == DeathAnimationConfig.Animation.GOLD) {
            this.gold = new GoldStatue(this, source);
        }
        if (animation == DeathAnimationConfig.Animation.PILOT_SHELL_GAME) {
            this.shellGame = new ShellGame(this);
        }
        if (AcrobaticRagdoll.supports(animation)) {
            this.acrobatics = new AcrobaticRagdoll(this);
        }
        if (LaserGridSegmentation.supports(this)) {
            this.laserGrid = new LaserGridSegmentation(this);
        }
    }

    /**
     * Example: age 30, partial tick .5, animationSpeed 1 and a 60-tick timeline give 30.5 / 60 ≈
     * .508. The clamp to [0, 1] keeps partial-tick interpolation from running past the end.
     */
    public float progress() {
        float partial = class_310.method_1551().method_61966().method_60637(false);
        return class_3532.method_15363((this.age + partial * DeathAnimationConfig.INSTANCE.animationSpeed)
                / AnimationTimeline.ticks(this.animation), 0f, 1f);
    }

    public void tick() {
        // Shell game scenes hand the whole timeline to ShellGame. Age never advances, so progress
        // stays 0 and restingTicks never grows, and expiry comes only from shellGame.finished().
        if (shellGame != null) { shellGame.tick(); return; }
        this.age += DeathAnimationConfig.INSTANCE.animationSpeed;
        // From halfway through, the OPPONENT skin is fetched again each tick with the previous
        // skin as the fallback argument, then reapplied to the avatar.
        if (this.animation == DeathAnimationConfig.Animation.OPPONENT && progress() >= 0.5f) {
            this.opponentSkin = AttackerTracker.skinFor(this.sourceUuid, this.opponentSkin);
            AttackerTracker.applySkin(this.sourceUuid, this.avatar, this.opponentSkin);
        }
        if (gold != null) gold.tick();
        if (acrobatics != null) {
            // Acrobatics, the laser grid and fragment physics all need the model from the avatar's
            // renderer. When that renderer is not a class_922 with a class_572 model, the step is
            // skipped for this tick.
            var renderer = class_310.method_1551().method_1561().method_3953(avatar);
            if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model) acrobatics.tick(model);
        }
        if (laserGrid != null) {
            var renderer = class_310.method_1551().method_1561().method_3953(avatar);
            if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model) laserGrid.tick(model);
        }
        // Bullet physics runs only when no laser grid exists, so the laser grid takes precedence
        // for that animation.
        if (this.animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL && laserGrid == null) {
            var physics = bullet();
            if (physics != null) physics.tick();
        }
        if (HangingRagdoll.supports(animation)) {
            var physics = hanging();
            if (physics != null) physics.tick();
        }
        // usesFragments is false before fragmentStart, so no physics steps run until then. The
        // first call afterwards catches up all steps due.
        if (usesFragments()) {
            var renderer = class_310.method_1551().method_1561().method_3953(avatar);
            if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model) simulate(model);
        }
        // Resting only begins once age reaches the full timeline length in ticks.
        if (this.age >= AnimationTimeline.ticks(this.animation)) this.restingTicks++;
    }

    public boolean expired() {
        // A finished sand effect ends the scene immediately; shell game scenes end only when the
        // game does.
        if (dustfallSand != null && dustfallSand.finished()) return true;
        if (shellGame != null) return shellGame.finished();
        // Example: persistEffects with durationSeconds 5 rests 100 ticks; without persistEffects
        // the rest is 20 ticks.
        int rest = DeathAnimationConfig.INSTANCE.persistEffects ? DeathAnimationConfig.INSTANCE.durationSeconds * 20 : 20;
        if (dustfallSand != null && dustfallSand.sandScene()) rest = Math.max(rest, 600);
        if (clawMachine != null) {
            // Once a prize is claimed, the scene ends 60 age units after the claim regardless of
            // restingTicks. Until then it rests at least 300 ticks.
            if (clawMachine.claimedAge >= 0) return this.age - clawMachine.claimedAge >= 60f;
            rest = Math.max(rest, 300);
        }
        if (animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) rest = Math.max(rest, 60);
        if (animation == DeathAnimationConfig.Animation.FULL_1338_PLAYER_DEFLATE) rest = Math.max(rest, 80);
        if (animation == DeathAnimationConfig.Animation.WHIRLPOOL) {
            // Example: animationSpeed .5 gives ceil(36) + 2 = 38 resting ticks. The .05 floor
            // keeps a zero or negative speed from breaking the division.
            float speed = Math.max(0.05f, DeathAnimationConfig.INSTANCE.animationSpeed);
            rest = Math.max(rest, (int) Math.ceil(18f / speed) + 2);
        }
        return this.restingTicks >= rest;
    }

    /**
     * The static discards receive this scene, so helper state kept outside the scene object is
     * cleared too. The avatar and props are removed last.
     */
    public void discard() {
        if (dustfallSand != null) dustfallSand.discard();
        PlayerActors.discard(this);
        PhotocopierMassProduction.discard(this);
        PaperShredderStrip.discard(this);
        WashingMachineCycle.discard(this);
        DominoBridgeCollapse.discard(this);
        BowlingSplit.discard(this);
        ClawMachinePrizeDrop.discard(this);
        PaperAirplaneFold.discard(this);
        KirbyInhaleStarSpit.discard(this);
        if (laserGrid != null) laserGrid.discard();
        avatar.method_31472();
        for (var prop : props) prop.method_31472();
        props.clear();
    }

    /**
     * Returns the whole-body offset in blocks, rotation in degrees and per-axis scale for this
     * frame. Helpers that own their root answer first, and hanging and bullet scenes stay still
     * because their physics poses the whole body.
     */
    public Root root() {
        if (gold != null) return gold.root();
        if (dustfallSand != null && dustfallSand.sandScene()) return dustfallSand.root(this);
        if (nestedDoll != null) return NestedDollClose.root(this);
        if (acrobatics != null && acrobatics.active()) return Root.STILL;
        if (HangingRagdoll.supports(animation) || animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL) return Root.STILL;
        float p = progress();
        // fall eases over the first 48% of progress. It is computed before the catalog check, but
        // only the built-in RAGDOLL case reads it.
        float fall = AnimationTimeline.easeOut(AnimationTimeline.phase(p, 0f, .48f));
        if (AnimationCatalog.contains(animation)) return AnimationCatalog.root(this);
        return switch (animation) {
            // Example: once fall reaches 1, RAGDOLL lifts .13 and pitches 90 degrees, yawed by the
            // seeded heading.
            case RAGDOLL -> new Root(0, .13f * fall, 0, 90f * fall, heading, 0);
            case GHOST -> new Root(0, AnimationTimeline.track(p, 0f, 0f, .15f, .1f, 1f, 2.5f), 0, -5f * p, 0, 0);
            case ANVIL -> new Root(0, .005f, 0, 0, 0, 0,
                    AnimationTimeline.track(p, 0f, 1f, .33f, 1f, .44f, 1.85f, .52f, 1.65f, .68f, 1.8f),
                    AnimationTimeline.track(p, 0f, 1f, .33f, 1f, .44f, .06f, .52f, .13f, .68f, .08f),
                    AnimationTimeline.track(p, 0f, 1f, .33f, 1f, .44f, 1.65f, .52f, 1.45f, .68f, 1.6f));
            case EXPLOSION -> {
                float charge = AnimationTimeline.phase(p, .12f, .72f);
                // The sine argument grows with charge squared, so pulses come faster as the charge
                // builds. Raising to the fourth power keeps only sharp peaks and zeroes the
                // negative half.
                float pulse = (float) Math.pow(Math.max(0, Math.sin(charge * charge * 44f)), 4);
                // At full charge on a peak, x and z swell to 1.11 while y only reaches 1.04.
                float swell = 1f + .04f * charge + .07f * pulse * charge;
                yield new Root(0, 0, 0, 0, 0, 0, swell, 1f + .04f * charge, swell);
            }
            case HEAVEN -> new Root(0, 7f * AnimationTimeline.smooth(AnimationTimeline.phase(p, .32f, 1f)), 0, 0, 0, 0);
            case AIR -> {
                float launch = AnimationTimeline.phase(p, .12f, .82f);
                // Height grows with the square of launch, reaching 108 when launch reaches 1.
                // Pitch follows its own keyframes from -12 to 130 degrees.
                yield new Root(0, 108f * launch * launch, 0, AnimationTimeline.track(p, 0f, -12f, .12f, 10f, .6f, 100f, 1f, 130f), 0, 0);
            }
            case VOID -> new Root(0, -2.3f * AnimationTimeline.smooth(AnimationTimeline.phase(p, .12f, .9f)), 0, 0, 0, 0);
            case TOTEM -> new Root(0, .4f * (float) Math.sin(p * Math.PI), 0, 0, 0, 0);
            default -> Root.STILL;
        };
    }

    public boolean bodyVisible() {
        // Near the end of a claw machine scene the body shows only while no prize has been
        // claimed. The checks below are ordered, and the first match decides.
        if (clawMachine != null && progress() >= 0.94f) return clawMachine.claimedAge < 0;
        if (animation == DeathAnimationConfig.Animation.PILOT_CARPET_ROLL) return progress() < 0.84f;
        if (animation == DeathAnimationConfig.Animation.BATCH01_IMPOSTOR_KILL) return true;
        if (shellGame != null) return shellGame.playerVisible();
        if (nestedDoll != null) return nestedDoll.bodyVisible();
        if (dustfallSand != null && dustfallSand.sandScene()) return dustfallSand.originalVisible(progress());
        if (animation == DeathAnimationConfig.Animation.FULL_1321_PAPER_AIRPLANE_FOLD) return progress() < 0.14f;
        if (animation == DeathAnimationConfig.Animation.WHIRLPOOL) return progress() < 0.99f;
        float p = progress();
        // A catalog recipe hides the body from its visibleUntil progress onward.
        if (AnimationCatalog.contains(animation)) return p < AnimationCatalog.recipe(animation).visibleUntil();
        return switch (animation) {
            case GHOST, HEAVEN -> p < .995f;
            case EXPLOSION -> p < .72f;
            case AIR -> p < 1f;
            case VOID -> p < .88f;
            case TOTEM -> p < .72f;
            // GRAVE never shows the original body at any progress.
            case GRAVE -> false;
            case FREEZE -> p < .72f;
            case ENDER, DUST -> p < .94f;
            default -> true;
        };
    }

    /**
     * Helper-owned bounds come first. The two fixed boxes sit around floorY, wide enough for parts
     * that travel away from the origin.
     */
    public net.minecraft.class_238 renderBounds() {
        if (gold != null) return gold.bounds();
        if (nestedDoll != null && nestedDoll.shellBounds() != null) return nestedDoll.shellBounds();
        if (dustfallSand != null && dustfallSand.sandScene()) return dustfallSand.bounds(this);
        if (acrobatics != null && acrobatics.active()) return acrobatics.bounds();
        if (laserGrid != null && animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL)
            return new net.minecraft.class_238(x - 6, floorY - 2, z - 6, x + 6, floorY + 4, z + 6);
        if (HangingRagdoll.supports(animation))
            return new net.minecraft.class_238(x - 4, floorY - .5, z - 4, x + 4, floorY + 5, z + 4);
        // The default box spans 2 blocks each way around the root-offset origin and is combined
        // with the bounds of each spawned fragment, skipping null slots, and with each bullet
        // piece.
        Root pose = root();
        var box = new net.minecraft.class_238(x + pose.x - 2, y + pose.y - 2, z + pose.z - 2,
                x + pose.x + 2, y + pose.y + 2, z + pose.z + 2);
        if (fragments != null) for (var fragment : fragments) if (fragment != null) box = box.method_991(fragment.bounds());
        if (bullet != null) for (var fragment : bullet.pieces()) box = box.method_991(fragment.bounds());
        return box;
    }

    public int tint() {
        // Returns packed ARGB. The early returns here bypass the redDeathTint adjustment below.
        if (clawMachine != null && progress() >= 0.94f) return 0xFFFFFFFF;
        if (animation == DeathAnimationConfig.Animation.PILOT_CARPET_ROLL) return 0xFFFFFFFF;
        // The top byte is zero, so the alpha is 0 and the body is fully transparent once the
        // whirlpool completes.
        if (animation == DeathAnimationConfig.Animation.WHIRLPOOL && progress() >= 0.99f) return 0xFFFFFF;
        if (gold != null) return 0xFFFFFFFF;
        float p = progress();
        // Catalog alpha is a 0–1 fraction scaled to a byte; for example .5 rounds to 128.
        int alpha = AnimationCatalog.contains(animation) ? Math.round(255f * AnimationCatalog.alpha(this)) : 255;
        int rgb = 0xFFFFFF;
        if (animation == DeathAnimationConfig.Animation.EXPLOSION && p >= .12f) return 0xFFFFFFFF;
        if (animation == DeathAnimationConfig.Animation.BURN && p >= .30f) return 0xFF000000;
        if (animation == DeathAnimationConfig.Animation.LIGHTNING && p >= LIGHTNING_IMPACT) return 0xFF000000;
        if (animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN && p >= FredbearBite.BITE_FRAME && p < .59f)
            return 0xFFFFF2D8;
        if (animation == DeathAnimationConfig.Animation.BATCH01_IMPOSTOR_KILL && p >= .49f) return 0xFFFFFFFF;
        // This case and the two below only set rgb, so the switch and redDeathTint can still
        // change the result.
        if (animation == DeathAnimationConfig.Animation.BATCH01_DRONE_ELIMINATION && p >= .25f) rgb = 0x55CEFF;
        if (animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL && DeathAnimationConfig.INSTANCE.visualEffects) {
            float hit = BulletImpactRagdoll.impactPhase(this);
            if (p >= hit && p < hit + .035f) rgb = 0xFFF1CC;
        }
        if (animation == DeathAnimationConfig.Animation.STATIC && p > .08f && p < .9f) {
            // Example: p = .5 gives (int) 55 % 9 = 1, which is full alpha with 0x69F5FF. Slots 0
            // and 4 drop alpha to 20, which makes the body flicker.
            int glitch = (int) (p * 110f) % 9;
            alpha = glitch == 0 || glitch == 4 ? 20 : 255;
            rgb = glitch == 1 ? 0x69F5FF : glitch == 5 ? 0xFF70CB : 0xFFFFFF;
        }
        // Built-in cases override the alpha or colour worked out above. STATIC falls to default,
        // so it keeps its glitch values.
        switch (animation) {
            case GHOST -> { alpha = Math.round(255f * (1f - AnimationTimeline.smooth(p))); rgb = 0xB2FFF5; }
            case HEAVEN -> { alpha = Math.round(255f * (1f - AnimationTimeline.phase(p, .72f, 1f))); rgb = 0xFFF4CE; }
            case AIR -> alpha = Math.round(255f * (1f - AnimationTimeline.smooth(AnimationTimeline.phase(p, .74f, 1f))));
            case VOID -> alpha = Math.round(255f * (1f - AnimationTimeline.phase(p, .55f, .90f)));
            case TOTEM -> rgb = 0xFFE67A;
            case FREEZE -> rgb = 0x7ADFFF;
            case ENDER -> rgb = 0xD0AAFF;
            case DUST -> rgb = 0xDDC397;
            case OPPONENT -> { if (p > .35f && p < .55f) rgb = 0x77CCFF; }
            default -> {}
        }
        // Example: white keeps red at 0xFF while green and blue scale by .47 to 120 (0x78), giving
        // 0xFF7878.
        if (DeathAnimationConfig.INSTANCE.redDeathTint) {
            int red = rgb & 0xFF0000;
            int green = Math.round(((rgb >>> 8) & 0xFF) * 0.47f);
            int blue = Math.round((rgb & 0xFF) * 0.47f);
            rgb = red | (green << 8) | blue;
        }
        // Alpha is clamped to 0..255 before the shift, so a catalog value out of range cannot
        // spill into the colour bits.
        return class_3532.method_15340(alpha, 0, 255) << 24 | rgb;
    }

    /**
     * Returns one Motion per Part ordinal. Precedence runs laser grid, gold, sand, acrobatics,
     * bullet, hanging, fragment physics, then keyframed poses.
     */
    public DeathBodyRig.Motion[] rig(class_572<?> model) {
        if (laserGrid != null) {
            // Under the laser grid every part stays attached with zero rotation.
            var still = new DeathBodyRig.Motion[DeathBodyRig.Part.values().length];
            for (int i = 0; i < still.length; i++) still[i] = attached(0, 0, 0);
            return still;
        }
        if (gold != null) return gold.pose();
        if (dustfallSand != null && dustfallSand.sandScene()) return dustfallSand.originalPose();
        if (acrobatics != null) return acrobatics.pose(model);
        if (animation == DeathAnimationConfig.Animation.BATCH01_BULLET_BILL) {
            // Bullet and hanging physics are created lazily with the model being rendered;
            // bullet() and hanging() can also create them from the avatar's renderer.
            if (bullet == null) bullet = new BulletImpactRagdoll(this, model);
            return bullet.pose();
        }
        if (HangingRagdoll.supports(animation)) {
            if (hanging == null) hanging = new HangingRagdoll(this, model);
            return hanging.pose();
        }
        var parts = DeathBodyRig.Part.values();
        var poses = new DeathBodyRig.Motion[parts.length];
        float p = progress();
        if (usesFragments()) {
            // simulate runs first so the fragments are up to date with age before they are read
            // for this frame.
            simulate(model);
            for (var part : parts) {
                var fragment = fragments[part.ordinal()];
                if (fragment == null) {
                    poses[part.ordinal()] = attached(0, 0, 0);
                    continue;
                }
                // The partial tick blends each fragment's previous and current state, so motion
                // looks smooth between physics steps.
                float partial = class_310.method_1551().method_61966().method_60637(false);
                class_243 world = fragment.previous.method_35590(fragment.position, partial);
                var bodyPart = DeathBodyRig.part(model, part);
                var init = bodyPart.method_41921();
                // A part's rendered centre is its geometry centre plus its initial pose position,
                // converted from pixels by dividing by 16.
                Vector3f renderedCenter = DeathBodyRig.geometry(bodyPart).center()
                        .add(init.comp_2997() / 16f, init.comp_2998() / 16f, init.comp_2999() / 16f);
                // The offset is how far the fragment sits from where the part would render without
                // physics, in model space.
                Vector3f vanillaOffset = toModel(world).sub(renderedCenter);
                // Both rotations become quaternions and are slerped, which avoids the jumps that
                // blending the Euler angles one by one can give.
                Quaternionf bodyRotation = new Quaternionf()
                        .rotationZYX(fragment.previousRotation.z, fragment.previousRotation.y, fragment.previousRotation.x)
                        .slerp(new Quaternionf().rotationZYX(fragment.rotation.z, fragment.rotation.y, fragment.rotation.x),
                                partial);
                // For these two animations the fragment rotation is made relative to the root
                // orientation, matching the root transform that toWorld and toModel include for
                // them.
                if (animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT
                        || animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
                    Root anchor = root();
                    Quaternionf rootRotation = new Quaternionf().rotationY((float) Math.toRadians(anchor.yaw()))
                            .rotateX((float) Math.toRadians(anchor.pitch()))
                            .rotateZ((float) Math.toRadians(anchor.roll()));
                    bodyRotation = rootRotation.conjugate().mul(bodyRotation);
                }
                // The angles are decomposed back in ZYX order to match how the stored rotations
                // were built.
                Vector3f euler = bodyRotation.getEulerAnglesZYX(new Vector3f());
                poses[part.ordinal()] = new DeathBodyRig.Motion(true,
                        vanillaOffset.x, vanillaOffset.y, vanillaOffset.z,
                        euler.x, euler.y, euler.z);
                // In BATCH01_BANK_SHOT the head's physics pose is overwritten by a fixed,
                // non-detached Motion.
                if (animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT
                        && part == DeathBodyRig.Part.HEAD) poses[part.ordinal()] = new DeathBodyRig.Motion(
                        false, 0, 0, 0, 0, 0, 0, -1, 0);
            }
            return poses;
        }
        for (var part : parts) {
            int index = part.ordinal();
            // arm is -1 for LEFT_ARM only. side mirrors indices 2 and 4, hand marks indices 2 and
            // 3, and leg marks index 4 and above, so these formulas depend on that Part order.
            float arm = part == DeathBodyRig.Part.LEFT_ARM ? -1f : 1f;
            float side = index == 2 || index == 4 ? -1f : 1f;
            boolean hand = index == 2 || index == 3;
            boolean leg = index >= 4;
            // A catalog recipe supplies every pose and skips the built-in switch entirely.
            if (AnimationCatalog.contains(animation)) poses[index] = AnimationCatalog.pose(this, index);
            else poses[index] = switch (animation) {
            // RAGDOLL values are already radians: the head dips -.10, other parts tilt by the
            // seeded variant, and the arms splay ±.28.
            case RAGDOLL -> attached(part == DeathBodyRig.Part.HEAD ? -.10f : .15f * variant, 0,
                    index == 2 || index == 3 ? arm * .28f : 0f);
            case GHOST -> degrees(index == 0 ? -12f * AnimationTimeline.smooth(p) : hand ? 12f * (float) Math.sin(p * 5 + side) : leg ? side * 7f * (float) Math.sin(p * 4) : 0,
                    index == 0 ? 8f * (float) Math.sin(p * 3) : 0, hand ? side * (12f + 15f * AnimationTimeline.smooth(p)) : 0);
            // The flinch runs from .18 to .33 and the impact from .33 to .45. When both are
            // complete the head rests at -24 + 42 = 18 degrees.
            case ANVIL -> { float flinch = AnimationTimeline.smooth(AnimationTimeline.phase(p, .18f, .33f)); float impact = AnimationTimeline.smooth(AnimationTimeline.phase(p, .33f, .45f));
                yield degrees(index == 0 ? -24 * flinch + 42 * impact : hand ? -48 * flinch - 27 * impact : leg ? -side * 10f * impact : 0, index == 0 ? 7 * impact : 0, hand ? side * (18 * flinch + 22 * impact) : leg ? side * 10 * impact : 0); }
            case EXPLOSION -> { float tension = AnimationTimeline.smooth(AnimationTimeline.phase(p, .06f, .35f));
                // At full tension the arms lift to -58 degrees and spread, while the head tips 18
                // degrees.
                yield degrees(index == 0 ? 18 * tension : hand ? -58 * tension : leg ? -side * 7 * tension : 0, hand ? -side * 12 * tension : 0, hand ? side * 18 * tension : leg ? side * 6 * tension : 0); }
            case HEAVEN -> degrees(index == 0 ? -16 * AnimationTimeline.smooth(AnimationTimeline.phase(p, .15f, .50f)) : hand ? -35 * AnimationTimeline.smooth(AnimationTimeline.phase(p, .10f, .45f)) : leg ? side * 8 * (float) Math.sin(p * 4) * AnimationTimeline.smooth(p) : 0, index == 0 ? 5 * (float) Math.sin(p * 3) : 0, hand ? side * 25 * AnimationTimeline.smooth(AnimationTimeline.phase(p, .08f, .40f)) : 0);
            case AIR -> degrees(index == 0 ? -18 * AnimationTimeline.smooth(p) : hand ? (35 + side * 10) * AnimationTimeline.smooth(AnimationTimeline.phase(p, .08f, .25f)) : leg ? side * 20 * (float) Math.sin(p * 5) * AnimationTimeline.smooth(AnimationTimeline.phase(p, .12f, .30f)) : 0, index == 0 ? side * 12 * AnimationTimeline.smooth(p) : 0, hand ? side * (22 + 14 * (float) Math.sin(p * 6)) : leg ? side * 10 : 0);
            case TOTEM -> recall(model, part, p);
            // The shiver uses sin(p * 65), fades in over the first 15% and fades out between .40
            // and .70, so trembling stops as the freeze sets.
            case FREEZE -> { float shiver = (float) Math.sin(p * 65) * (1 - AnimationTimeline.smooth(AnimationTimeline.phase(p, .40f, .70f))) * AnimationTimeline.smooth(AnimationTimeline.phase(p, 0, .15f));
                yield degrees(index == 0 ? 8 * AnimationTimeline.smooth(p) + shiver * 3 : hand ? -32 * AnimationTimeline.smooth(p) + side * shiver * 4 : leg ? side * shiver * 3 : 0, index == 0 ? shiver * 5 : 0, hand ? side * 8 * AnimationTimeline.smooth(p) : 0); }
            case ENDER -> split(index, p);
            case DUST -> dust(index, p);
            // The head sways until about .60–.70 and then settles, while the arms drop and spread
            // in the final third.
            case OPPONENT -> degrees(index == 0 ? 12 * (float) Math.sin(p * 5) * (1 - AnimationTimeline.smooth(AnimationTimeline.phase(p, .60f, 1f))) : hand ? -25 * AnimationTimeline.smooth(AnimationTimeline.phase(p, .62f, .80f)) * (1 - .6f * AnimationTimeline.smooth(AnimationTimeline.phase(p, .80f, 1f))) : 0, index == 0 ? 18 * (float) Math.sin(p * 4) * (1 - AnimationTimeline.smooth(AnimationTimeline.phase(p, .70f, 1f))) : 0, hand ? side * 20 * AnimationTimeline.smooth(AnimationTimeline.phase(p, .65f, .90f)) : leg ? side * 6 * AnimationTimeline.smooth(AnimationTimeline.phase(p, .70f, 1f)) : 0);
            default -> attached(0, 0, 0);
            };
        }
        return poses;
    }

    /**
     * Builds a non-detached Motion with no offset and the given rotation in radians.
     */
    private DeathBodyRig.Motion attached(float x, float y, float z) { return new DeathBodyRig.Motion(false, 0, 0, 0, x, y, z); }
    /**
     * Same as attached, but the angles are given in degrees.
     */
    private DeathBodyRig.Motion degrees(float x, float y, float z) { return attached((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z)); }
    /**
     * Each index starts .045 later; for example index 5 starts at .365 and finishes moving at
     * .765. Even indices drift toward -x and odd toward +x, 1.5 at full, and the last value falls
     * from 1 to 0 between start + .22 and start + .48.
     */
    private DeathBodyRig.Motion split(int index, float p) { float start = .14f + index * .045f; float move = AnimationTimeline.smooth(AnimationTimeline.phase(p, start, start + .40f)); return new DeathBodyRig.Motion(true, (index % 2 == 0 ? -1 : 1) * 1.5f * move, -.25f * move, (index % 3 - 1) * .3f * move, 0, (index % 2 == 0 ? -1 : 1) * .25f * move, 0, -1, 1 - AnimationTimeline.smooth(AnimationTimeline.phase(p, start + .22f, start + .48f))); }
    /**
     * The head starts at .12, arms at .27, torso at .39 and legs at .55. Each rises .25 and tilts
     * slightly while its last value falls to 0 over the next .30 of progress.
     */
    private DeathBodyRig.Motion dust(int index, float p) { float start = switch (index) { case 0 -> .12f; case 1 -> .39f; case 2, 3 -> .27f; default -> .55f; }; float fade = AnimationTimeline.smooth(AnimationTimeline.phase(p, start, start + .30f)); return new DeathBodyRig.Motion(true, (index % 2 == 0 ? -1 : 1) * .15f * fade, .25f * fade, 0, .10f * fade, 0, 0, -1, 1 - fade); }
    /**
     * Moves each part's rendered centre toward the model point (0, .48, 0) between .22 and .68,
     * while the last value falls to 0 between .28 and .68.
     */
    private DeathBodyRig.Motion recall(class_572<?> model, DeathBodyRig.Part part, float p) { var init = DeathBodyRig.part(model, part).method_41921(); Vector3f center = DeathBodyRig.geometry(DeathBodyRig.part(model, part)).center(); center.add(init.comp_2997() / 16f, init.comp_2998() / 16f, init.comp_2999() / 16f); float move = AnimationTimeline.smooth(AnimationTimeline.phase(p, .22f, .68f)); return new DeathBodyRig.Motion(true, -center.x * move, (.48f - center.y) * move, -center.z * move, 0, 0, 0, -1, 1 - AnimationTimeline.smooth(AnimationTimeline.phase(p, .28f, .68f))); }

    /**
     * Advances the fragments one fixed step at a time up to the step that age calls for, so the
     * outcome depends on age and not on how often this is called.
     */
    private void simulate(class_572<?> model) {
        float simulationStart = fragmentStart() * AnimationTimeline.ticks(animation);
        // Example: LIGHTNING with a 100-tick timeline starts at tick 24. At age 30 the target is
        // 6, so steps 0 through 6 will have run.
        int target = Math.max(0, (int) (this.age - simulationStart));
        // If more steps were run than the target allows, or nothing exists yet, all physics state
        // is rebuilt and replayed from step 0. The seeded randoms make the replay match.
        if (fragments == null || simulated > target + 1) {
            ragdoll = null;
            fragments = new BodyFragment[6];
            geometry = new DeathBodyRig.Geometry[6];
            centers = new Vector3f[6];
            simulated = 0;
            for (var part : DeathBodyRig.Part.values()) {
                var value = DeathBodyRig.part(model, part);
                geometry[part.ordinal()] = DeathBodyRig.geometry(value);
                var initial = value.method_41921();
                // Model-space part centres: the initial pose position in pixels divided by 16,
                // plus the geometry centre.
                centers[part.ordinal()] = new Vector3f(initial.comp_2997(), initial.comp_2998(), initial.comp_2999())
                        .div(16f).add(geometry[part.ordinal()].center());
            }
        }
        if (isJointed() && this.ragdoll == null) {
            Vector3f[] pivots = new Vector3f[6];
            class_243 inherited = animation == DeathAnimationConfig.Animation.MOMENTUM_RAGDOLL
                    ? inheritedVelocity : class_243.field_1353;
            // Caps the inherited velocity. 1.44 is 1.2 squared, matching the 1.2 scale applied to
            // the replacement vector.
            if (inherited.method_1027() > 1.44) inherited = inherited.method_1029().method_1021(1.2);
            for (var part : DeathBodyRig.Part.values()) {
                var initial = DeathBodyRig.part(model, part).method_41921();
                int index = part.ordinal();
                pivots[index] = new Vector3f(initial.comp_2997(), initial.comp_2998(), initial.comp_2999()).div(16f);
                // The sideways shove along the seeded heading is .17 for the head, .11 for the
                // torso, .08 for the arms and .015 for the legs.
                double shove = index == 0 ? .17 : index == 1 ? .11 : index < 4 ? .08 : .015;
                class_243 push = new class_243(Math.cos(Math.toRadians(heading)) * shove, 0,
                        Math.sin(Math.toRadians(heading)) * shove);
                // The starting yaw follows the root for the two root-transformed animations, and
                // otherwise the avatar's facing.
                float initialYaw = animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT
                        || animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE
                        ? root().yaw() : 180f - avatar.field_6283;
                // Each fragment starts at its part's world position with inherited velocity plus
                // shove, no spin, and the 15/16 scale that matches toWorld's .9375 factor.
                fragments[index] = new BodyFragment(toWorld(centers[index]), inherited.method_1019(push),
                        new Vector3f(), new Vector3f(0, (float) Math.toRadians(initialYaw), 0),
                        geometry[index], (float) Math.toRadians(180f - avatar.field_6283), 15f / 16f);
            }
            this.ragdoll = new JointedRagdoll(fragments, centers, pivots);
            // The strike applies an impulse to part index 1 with an upward lever offset of .18.
            if (animation == DeathAnimationConfig.Animation.LIGHTNING) {
                class_243 turn = rotateToWorld(new Vector3f(.04f, .02f, -.10f)).method_1021(30);
                this.ragdoll.impulse(1, turn, new class_243(0, .18, 0));
            }
            if (animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN) {
                // The head is detached from the joint chain before the torso gets its tearing
                // impulse.
                this.ragdoll.detach(DeathBodyRig.Part.HEAD.ordinal());
                class_243 tear = rotateToWorld(new Vector3f(0, -.10f, .80f)).method_1021(9.0);
                this.ragdoll.impulse(DeathBodyRig.Part.TORSO.ordinal(), tear, new class_243(0, .18, 0));
            }
            if (animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE)
                this.ragdoll.impulse(1, WashingMachineCycle.initialImpulse(this), new class_243(0, .08, 0));
        }
        while (simulated <= target) {
            if (isJointed()) {
                // Order matters here: the drum motion is applied first, then the ragdoll steps
                // against the drum colliders, then the parts are pulled back inside.
                if (animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
                    WashingMachineCycle.applyDrumMotion(this, this.ragdoll, fragments);
                    this.ragdoll.tick(WashingMachineCycle.colliders(this));
                    WashingMachineCycle.contain(this, this.ragdoll, fragments);
                } else {
                    this.ragdoll.tick(level, gui || !DeathAnimationConfig.INSTANCE.physicsDebris, this.y);
                }
                // The held-head check uses this step's timeline progress rather than age, so a
                // replay places the head the same way at each step.
                if (animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN
                        && (simulationStart + simulated) / AnimationTimeline.ticks(animation) <= .72f)
                    this.ragdoll.placePart(DeathBodyRig.Part.HEAD.ordinal(), FredbearBite.heldHeadPosition(this));
            } else {
            for (var part : DeathBodyRig.Part.values()) {
                int index = part.ordinal();
                // Free fragments spawn in turn: left arm .30, right arm .39, left leg .48, right
                // leg .57, head .66, torso .75. GORY_EXPLOSION releases every part at .08.
                float start = animation == DeathAnimationConfig.Animation.GORY_EXPLOSION ? .08f : switch (part) {
                    case HEAD -> .66f;
                    case TORSO -> .75f;
                    case LEFT_ARM -> .30f;
                    case RIGHT_ARM -> .39f;
                    case LEFT_LEG -> .48f;
                    case RIGHT_LEG -> .57f;
                };
                // A part is only created on the step it spawns; it first moves on the next step.
                if (simulated >= start * AnimationTimeline.ticks(animation) && fragments[index] == null) {
                    // Per-part seeds spaced by 179 give each part its own reproducible draws,
                    // independent of how many parts have spawned.
                    Random random = new Random(seed + index * 179L);
                    // The x direction comes from the side of the body the part's centre lies on. z
                    // pushes the head backward and spreads arms and legs differently.
                    Vector3f shape = new Vector3f(centers[index].x >= 0 ? 1 : -1, 0,
                            index < 2 ? index == 0 ? -1 : .2f : index >= 4 ? .65f : index == 2 ? -.4f : .4f);
                    float force = animation == DeathAnimationConfig.Animation.GORY_EXPLOSION ? .13f : .10f;
                    class_243 velocity = rotateToWorld(shape.mul(force));
                    // GORY_EXPLOSION adds an upward kick of .17 to .26; other animations only
                    // drift sideways.
                    velocity = velocity.method_1031(0, animation == DeathAnimationConfig.Animation.GORY_EXPLOSION
                            ? .17 + random.nextFloat() * .09 : 0, 0);
                    Vector3f rotationVelocity = new Vector3f((random.nextFloat() - .5f) * .22f,
                            (random.nextFloat() - .5f) * .15f, (random.nextFloat() - .5f) * .18f);
                    Vector3f initialRotation = new Vector3f(part == DeathBodyRig.Part.HEAD ? 0 : (float) Math.PI / 2,
                            (random.nextFloat() - .5f) * 1.2f, 0);
                    fragments[index] = new BodyFragment(toWorld(centers[index]), velocity, rotationVelocity,
                            initialRotation, geometry[index], (float) Math.toRadians(180f - avatar.field_6283),
                            15f / 16f);
                } else if (fragments[index] != null) fragments[index].tick(level,
                        gui || !DeathAnimationConfig.INSTANCE.physicsDebris, this.y, 1);
            }
            // Each unordered pair of spawned fragments is resolved once per step, which is up to
            // 15 pairs.
            for (int i = 0; i < 6; i++) for (int j = i + 1; j < 6; j++) if (fragments[i] != null && fragments[j] != null)
                BodyFragment.collidePair(fragments[i], fragments[j], level,
                        gui || !DeathAnimationConfig.INSTANCE.physicsDebris, this.y);
            }
            simulated++;
        }
        // Leaves simulated one past the last step run, which is what the rebuild check above
        // compares against.
        simulated = target + 1;
        // The hold is applied again with render-time progress so the head tracks between physics
        // steps until .72.
        if (animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN && progress() <= .72f)
            ragdoll.placePart(DeathBodyRig.Part.HEAD.ordinal(), FredbearBite.heldHeadPosition(this));
    }

    /**
     * Returns null for unsupported animations. It also stays null while no suitable model is
     * available, and the next call tries again.
     */
    public HangingRagdoll hanging() {
        if (!HangingRagdoll.supports(animation)) return null;
        if (hanging == null) {
            var renderer = class_310.method_1551().method_1561().method_3953(avatar);
            if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model)
                hanging = new HangingRagdoll(this, model);
        }
        return hanging;
    }

    /**
     * Same lazy creation as hanging(); returns null for other animations or while no suitable
     * model is available.
     */
    public BulletImpactRagdoll bullet() {
        if (animation != DeathAnimationConfig.Animation.BATCH01_BULLET_BILL) return null;
        if (bullet == null) {
            var renderer = class_310.method_1551().method_1561().method_3953(avatar);
            if (renderer instanceof class_922<?, ?, ?> living && living.method_4038() instanceof class_572<?> model)
                bullet = new BulletImpactRagdoll(this, model);
        }
        return bullet;
    }

    public GoldStatue gold() { return gold; }
    ShellGame shellGame() { return shellGame; }
    public boolean interactShellGame(class_742 player) {
        // Requires method_1028 from the player to (x, floorY, z) to be under 64 before the shell
        // game sees the interaction.
        return shellGame != null && player.method_73189().method_1028(x, floorY, z) < 64 && shellGame.interact(player);
    }
    public LaserGridSegmentation laserGrid() { return laserGrid; }
    /**
     * Returns false and does nothing when the scene has no acrobatics.
     */
    public boolean interruptAcrobatics(class_243 impulse, class_243 point) {
        if (acrobatics == null) return false;
        acrobatics.applyImpulse(impulse, point);
        return true;
    }
    public boolean interactAcrobatics(class_742 player) { return acrobatics != null && acrobatics.interact(player); }
    boolean acrobaticsActive() { return acrobatics != null && acrobatics.active(); }
    float acrobaticsInterruptedAtAge() { return acrobatics == null ? -1f : acrobatics.interruptedAtAge(); }
    /**
     * These six animations use the JointedRagdoll. BURN and GORY_EXPLOSION instead spawn free
     * fragments.
     */
    public boolean isJointed() {
        return animation == DeathAnimationConfig.Animation.PHYSICS_RAGDOLL
                || animation == DeathAnimationConfig.Animation.MOMENTUM_RAGDOLL
                || animation == DeathAnimationConfig.Animation.LIGHTNING
                || animation == DeathAnimationConfig.Animation.OPPONENT
                || animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN
                || animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE;
    }
    /**
     * Progress before which fragment physics stays off; 0 means from the very start.
     */
    private float fragmentStart() {
        return animation == DeathAnimationConfig.Animation.LIGHTNING ? LIGHTNING_IMPACT
                : animation == DeathAnimationConfig.Animation.OPPONENT ? OPPONENT_COLLAPSE
                : animation == DeathAnimationConfig.Animation.BATCH01_FREDDY_SHUTDOWN ? FredbearBite.BITE_FRAME
                : animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE ? WashingMachineCycle.CAPTURE : 0;
    }
    /**
     * Before fragmentStart, neither tick nor rig run the physics.
     */
    private boolean usesFragments() {
        if (progress() < fragmentStart()) return false;
        return isJointed() || animation == DeathAnimationConfig.Animation.BURN
                || animation == DeathAnimationConfig.Animation.GORY_EXPLOSION;
    }
    /**
     * Returns an empty list before fragmentStart even when acrobatics or bullet physics exist. The
     * final list comes from Stream.toList, so it cannot be modified.
     */
    public List<BodyFragment> pieces() {
        if (progress() < fragmentStart()) return List.of();
        if (acrobatics != null && acrobatics.active()) return acrobatics.pieces();
        if (bullet != null) return bullet.pieces();
        if (fragments == null) return List.of();
        return java.util.Arrays.stream(fragments).filter(java.util.Objects::nonNull).toList();
    }

    /**
     * Mirrors x and rotates by the avatar's facing. It writes into the argument vector, so callers
     * pass fresh vectors.
     */
    private class_243 rotateToWorld(Vector3f model) {
        model.x = -model.x;
        new Quaternionf().rotationY((float) Math.toRadians(180f - avatar.field_6283)).transform(model);
        return new class_243(model.x, model.y, model.z);
    }

    /**
     * Example: with no root transform, centre (0, 1.501, 0) maps exactly to the scene origin, and
     * a centre y of .501 lands .9375 above it.
     */
    private class_243 toWorld(Vector3f center) {
        Vector3f value = new Vector3f(center.x * -.9375f, (center.y - 1.501f) * -.9375f, center.z * .9375f);
        new Quaternionf().rotationY((float) Math.toRadians(180f - avatar.field_6283)).transform(value);
        if (animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT
                || animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
            Root anchor = root();
            Quaternionf rotation = new Quaternionf().rotationY((float) Math.toRadians(anchor.yaw()))
                    .rotateX((float) Math.toRadians(anchor.pitch())).rotateZ((float) Math.toRadians(anchor.roll()));
            // The washing machine scales first, then rotates about pivotY instead of about the
            // origin.
            if (animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
                value.mul(anchor.sx(), anchor.sy(), anchor.sz());
                value.y -= anchor.pivotY();
                rotation.transform(value);
                value.y += anchor.pivotY();
            } else rotation.transform(value);
            value.add(anchor.x(), anchor.y(), anchor.z());
        }
        return new class_243(this.x + value.x, this.y + value.y, this.z + value.z);
    }

    /**
     * Inverse of toWorld: each step is undone in reverse order, ending with the model-space flip,
     * scale and height offset.
     */
    private Vector3f toModel(class_243 world) {
        Vector3f value = new Vector3f((float) (world.field_1352 - this.x), (float) (world.field_1351 - this.y),
                (float) (world.field_1350 - this.z));
        if (animation == DeathAnimationConfig.Animation.BATCH01_BANK_SHOT
                || animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
            Root anchor = root();
            value.sub(anchor.x(), anchor.y(), anchor.z());
            Quaternionf rotation = new Quaternionf().rotationY((float) Math.toRadians(anchor.yaw()))
                    .rotateX((float) Math.toRadians(anchor.pitch())).rotateZ((float) Math.toRadians(anchor.roll()));
            if (animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) value.y -= anchor.pivotY();
            rotation.conjugate().transform(value);
            if (animation == DeathAnimationConfig.Animation.FULL_1323_WASHING_MACHINE_SPIN_CYCLE) {
                value.y += anchor.pivotY();
                value.div(anchor.sx(), anchor.sy(), anchor.sz());
            }
        }
        // Rotating by field_6283 - 180 undoes toWorld's rotation by 180 - field_6283.
        new Quaternionf().rotationY((float) Math.toRadians(avatar.field_6283 - 180f)).transform(value);
        // Divides by the same signed .9375 factors and adds back 1.501, so toModel(toWorld(c))
        // returns c.
        return value.div(-.9375f, -.9375f, .9375f).add(0, 1.501f, 0);
    }

    /**
     * Offsets are added to the scene origin, angles are in degrees and sx, sy, sz scale each axis.
     * In this class pivotY is read only on the washing machine branches.
     */
    @Environment(EnvType.CLIENT)
    public record Root(float x, float y, float z, float pitch, float yaw, float roll,
            float sx, float sy, float sz, float pivotY) {
        /**
         * Leaves pivotY at 0, so rotation happens about the origin.
         */
        public Root(float x, float y, float z, float pitch, float yaw, float roll, float sx, float sy, float sz) { this(x, y, z, pitch, yaw, roll, sx, sy, sz, 0); }
        /**
         * Unit scale and no pivot: a plain offset and rotation.
         */
        public Root(float x, float y, float z, float pitch, float yaw, float roll) { this(x, y, z, pitch, yaw, roll, 1, 1, 1); }
        /**
         * Identity root with no offset, no rotation and unit scale.
         */
        public static final Root STILL = new Root(0, 0, 0, 0, 0, 0);
    }
}
