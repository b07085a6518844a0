/*
 * Builds and animates the props of an aging death scene: a calendar whose pages flip, a day
 * counter that jumps through ever larger day labels, hair, beard and wrinkle blocks on the head, a
 * two-line caption and a skeleton that fades in and tips over. spawn hands the props to the
 * consumer in a fixed order, and animate then reads them back from scene.props by fixed index each
 * frame, so the order in spawn and the index constants must stay in step. All timing comes from
 * scene.progress(), mapped through the DAY_STAGES thresholds and AnimationTimeline phase windows.
 * pose, root and the skeleton helpers feed the scene's body rig and renderer, and a weak map lets
 * a render state find its scene.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1613;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8104;
import net.minecraft.class_8113;
import net.minecraft.class_811;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class CalendarAgeOut {
    /**
     * BEARD is five strands of seven rows each; animateBeard splits its index with i / 7 and i %
     * 7.
     */
    private static final int PAGES = 9, HAIR = 4, BEARD = 5 * 7, WRINKLES = 3;
    /**
     * Prop layout in scene.props: calendar at 0, pages at 1 to 9, day counter at 10, detail blocks
     * at 11 to 52 (hair, then beard, then wrinkles), caption at 53.
     */
    private static final int CALENDAR_INDEX = 0;
    private static final int PAGE_START = 1;
    private static final int DAY_INDEX = PAGE_START + PAGES;
    private static final int DETAIL_START = DAY_INDEX + 1;
    private static final int JOKE_INDEX = DETAIL_START + HAIR + BEARD + WRINKLES;
    /**
     * Keys are held weakly, so an entry goes away once its render state is no longer referenced
     * elsewhere.
     */
    private static final Map<Object, DeathScene> SKELETON_STATES =
        new WeakHashMap<>();
    private static final float CALENDAR_Y = 2.43F, PAGE_Y = 2.35F, PAGE_Z = 0.04F;
    /**
     * One label per entry of DAY_STAGES, both of length 11; the same stage index picks the label
     * and the page.
     */
    private static final String[] DAYS = {
        "DAY 1", "DAY 2", "DAY 5", "DAY 10", "DAY 100", "DAY 1,000",
        "DAY 10,000", "DAY 100,000", "DAY 1,000,000",
        "DAY 1,000,000,000", "DAY 999,999,999,999"
    };
    /**
     * Ascending progress thresholds; stage i runs from DAY_STAGES[i] to the next entry, and the
     * last stage runs from 0.68 to the end.
     */
    private static final float[] DAY_STAGES = {
        0.00F, 0.10F, 0.19F, 0.27F, 0.34F, 0.41F,
        0.47F, 0.53F, 0.59F, 0.64F, 0.68F
    };
    private CalendarAgeOut() {}
    /**
     * Returns the highest stage whose threshold p has reached, which works because the thresholds
     * ascend; for example p = 0.30 gives 3 (0.27 <= 0.30 < 0.34), and any p below 0.10, including
     * a negative one, gives 0.
     */
    private static int dayIndex(float p) {
        int stage = 0;
        for (int i = 1; i < DAY_STAGES.length; i++) {
            if (p >= DAY_STAGES[i]) stage = i;
        }
        return stage;
    }
    /**
     * Turns progress into a fractional stage and rescales it so aging stays at its start through
     * stage 2 and reaches its end at stage 10; stage 10 has no next threshold, so fraction is 0
     * and (10 - 2) / 8 clamps to exactly 1.
     */
    private static float aging(float p) {
        int stage = dayIndex(p);
        float fraction = stage + 1 < DAY_STAGES.length
            ? AnimationTimeline.phase(
                p, DAY_STAGES[stage], DAY_STAGES[stage + 1])
            : 0;
        return AnimationTimeline.smooth(Math.clamp(
            (stage + fraction - 2) / (DAYS.length - 3.0F), 0, 1));
    }
    /**
     * The second argument is 0 in GUI previews and otherwise the gap from scene.y to floorY, which
     * drops the whole scene onto the floor; facing comes from sceneFacing and the last three
     * values are unit scales.
     */
    static DeathScene.Root root(DeathScene scene) {
        return new DeathScene.Root(
            0,
            scene.gui ? 0 : (float) (scene.floorY - scene.y),
            0,
            0,
            scene.sceneFacing,
            0,
            1,
            1,
            1
        );
    }
    /**
     * Bends each body part further as aging rises: part 0 (the head) goes from 3 to 16 degrees of
     * pitch, parts 2 and 3 mirror each other in roll (down to -12 and up to +12 degrees at full
     * age), and parts outside 0 to 5 stay unrotated.
     */
    static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        float p = scene.progress(), age = aging(p);
        // fade runs from 1 down toward 0 over progress 0.78 to 0.86, the same window in which the
        // detail blocks shrink away and the skeleton fades in.
        float fade = 1 - AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.78F, 0.86F)
        ), rx = 0, ry = 0, rz = 0;
        switch (part) {
            case 0 -> rx = (float) Math.toRadians(3 + 13 * age);
            case 1 -> rx = (float) Math.toRadians(2 + 7 * age);
            case 2 -> {
                rx = (float) Math.toRadians(5 + 18 * age);
                rz = (float) Math.toRadians(-4 - 8 * age);
            }
            case 3 -> {
                rx = (float) Math.toRadians(5 + 18 * age);
                rz = (float) Math.toRadians(4 + 8 * age);
            }
            case 4, 5 -> rx = (float) Math.toRadians(-3 - 7 * age);
        }
        return new DeathBodyRig.Motion(
            false, 0, 0, 0, rx, ry, rz, -1, fade
        );
    }
    /**
     * The order of add calls here defines the indexes that animate reads; the skeleton goes
     * straight into scene.props after the caption and is found by type instead of index.
     */
    static void spawn(
        DeathScene scene,
        Consumer<class_1297> add
    ) {
        class_8113.class_8122 calendar = itemDisplay(
            scene, "deathanimation:pilot/calendar"
        );
        if (calendar != null) add.accept(calendar);
        for (int i = 0; i < PAGES; i++) {
            // Pages pass no model, so they keep the plain paper item.
            class_8113.class_8122 page = itemDisplay(scene, null);
            if (page != null) add.accept(page);
        }
        // Starts on DAYS[0] in dark grey bold; updateDayCounter swaps the text as the stage
        // advances.
        class_8113.class_8123 day = class_1299.field_42457.method_5883(
            scene.level, class_3730.field_16462
        );
        if (day != null) {
            day.method_48911(class_2561.method_43470(DAYS[0]).method_27694(
                s -> s.method_36139(0x252525).method_10982(true)
            ));
            // (byte) -1 is 0xFF, the top of the same byte range animate fills from jokeAlpha * 255
            // for the caption.
            day.method_48909((byte) -1);
            day.method_48908(400);
            day.method_48910(0);
            day.method_48912((byte) 0);
            day.method_48846(new class_8104(15, 15));
            day.method_48847(
                class_8113.class_8114.field_42406
            );
            day.method_5875(true);
            add.accept(day);
        }
        // Hair, beard and wrinkle blocks must be added in this order and in these counts to match
        // the loops in animate.
        for (int i = 0; i < HAIR; i++) {
            addBlock(scene, add, class_2246.field_10222);
        }
        for (int i = 0; i < BEARD; i++) {
            addBlock(scene, add, class_2246.field_10446);
        }
        for (int i = 0; i < WRINKLES; i++) {
            addBlock(scene, add, class_2246.field_10172);
        }
        class_8113.class_8123 joke = class_1299.field_42457.method_5883(
            scene.level, class_3730.field_16462
        );
        if (joke != null) {
            // The newline splits the caption into the same two lines drawPreviewCaption draws
            // separately.
            joke.method_48911(class_2561.method_43470("drnames age\ninteger max").method_27694(
                s -> s.method_10982(true).method_36139(0xFFFFFF)
            ));
            joke.method_48908(300);
            joke.method_48910(0);
            joke.method_48847(
                class_8113.class_8114.field_42409
            );
            add.accept(joke);
        }
        scene.calendarDust = new CalendarBoneDust(scene);
        class_1613 skeleton = class_1299.field_6137.method_5883(
            scene.level, class_3730.field_16462
        );
        if (skeleton != null) {
            skeleton.method_5977(true);
            skeleton.method_5875(true);
            skeleton.method_5803(true);
            skeleton.method_5684(true);
            skeleton.method_5814(scene.x, scene.y, scene.z);
            skeleton.method_5648(true);
            scene.props.add(skeleton);
        }
        // Poses everything once right away so the props are already placed before the first
        // animation frame.
        animate(scene);
    }
    /**
     * Returns null when the prop cannot be created; otherwise a paper stack whose model is
     * replaced by the given id when one is passed.
     */
    private static class_8113.class_8122 itemDisplay(
        DeathScene scene, String model
    ) {
        class_8113.class_8122 display = class_1299.field_42456.method_5883(
            scene.level, class_3730.field_16462
        );
        if (display == null) return null;
        class_1799 stack = new class_1799(
            class_7923.field_41178.method_63535(
                class_2960.method_60656("paper")
            )
        );
        if (model != null) {
            stack.method_57379(
                class_9334.field_54199,
                class_2960.method_60654(model)
            );
        }
        display.method_48897(stack);
        display.method_48896(class_811.field_4319);
        display.method_5875(true);
        return display;
    }
    /**
     * Does nothing when creation fails, so no prop is passed to add for that block.
     */
    private static void addBlock(
        DeathScene scene,
        Consumer<class_1297> add,
        class_2248 block
    ) {
        class_8113.class_8115 display = class_1299.field_42460.method_5883(
            scene.level, class_3730.field_16462
        );
        if (display == null) return;
        display.method_48883(block.method_9564());
        display.method_5875(true);
        add.accept(display);
    }
    static void animate(DeathScene scene) {
        float p = scene.progress();
        // Returns when the list is too short to hold the calendar, pages and counter, for example
        // before spawn has run.
        if (scene.props.size() <= DAY_INDEX) return;
        animateCalendar(
            scene,
            (class_8113.class_8122) scene.props.get(CALENDAR_INDEX),
            p
        );
        for (int i = 0; i < PAGES; i++) {
            animatePage(
                scene,
                (class_8113.class_8122)
                    scene.props.get(PAGE_START + i),
                i,
                p
            );
        }
        updateDayCounter(
            scene,
            (class_8113.class_8123) scene.props.get(DAY_INDEX),
            p
        );
        // Walks the detail blocks one after another from index 11, ending at 52 right before the
        // caption.
        int index = DETAIL_START;
        for (int i = 0; i < HAIR; i++) {
            animateHair(
                scene,
                (class_8113.class_8115) scene.props.get(index++),
                i,
                p
            );
        }
        for (int i = 0; i < BEARD; i++) {
            animateBeard(
                scene,
                (class_8113.class_8115) scene.props.get(index++),
                i,
                p
            );
        }
        for (int i = 0; i < WRINKLES; i++) {
            animateWrinkle(
                scene,
                (class_8113.class_8115) scene.props.get(index++),
                i,
                p
            );
        }
        class_8113.class_8123 joke = (class_8113.class_8123)
            scene.props.get(JOKE_INDEX);
        // Fades in over 0.68 to 0.70 and out over 0.755 to 0.78; the product is nonzero only
        // inside that window.
        float jokeAlpha = AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.68F, 0.70F)
        ) * (1 - AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.755F, 0.78F)
        ));
        joke.method_48909((byte) Math.max(0, Math.round(
            jokeAlpha * 255
        )));
        // Shrinks the caption to a tiny but nonzero scale once it is almost fully transparent.
        float jokeSize = jokeAlpha > 0.01F ? 0.65F : 0.0001F;
        setDisplayTransform(
            scene,
            joke,
            0,
            2,
            -0.65F,
            jokeSize,
            jokeSize,
            jokeSize,
            new Quaternionf()
        );
        // Re-anchors the skeleton to the scene root every frame, facing 180 - sceneFacing degrees;
        // a facing of 30 gives a yaw of 150, written to every yaw value on the entity.
        class_1613 skeleton = skeleton(scene);
        if (skeleton != null) {
            DeathScene.Root root = scene.root();
            skeleton.method_5814(
                scene.x + root.x(),
                scene.y + root.y(),
                scene.z + root.z()
            );
            float yaw = 180 - scene.sceneFacing;
            skeleton.method_36456(yaw);
            skeleton.field_5982 = yaw;
            skeleton.method_5636(yaw);
            skeleton.field_6220 = yaw;
            skeleton.method_5847(yaw);
            skeleton.field_6259 = yaw;
            // Because skeletonScale returns 1, the flag is true before progress 0.77 and false
            // from then on.
            skeleton.method_5648(
                p < 0.77F || skeletonScale(scene) < 0.01F
            );
            // Copies the current coordinates into the other stored position fields so none of them
            // lags behind the new position.
            skeleton.field_6014 = skeleton.field_6038 = skeleton.method_23317();
            skeleton.field_6036 = skeleton.field_5971 = skeleton.method_23318();
            skeleton.field_5969 = skeleton.field_5989 = skeleton.method_23321();
        }
    }
    /**
     * The calendar has a fixed transform at CALENDAR_Y that does not depend on progress.
     */
    private static void animateCalendar(
        DeathScene scene,
        class_8113.class_8122 display,
        float p
    ) {
        setDisplayTransform(
            scene,
            display,
            0,
            CALENDAR_Y,
            0.08F,
            0.9F,
            0.75F,
            0.20F,
            new Quaternionf()
        );
    }
    /**
     * Only the page whose index equals stage % PAGES shows, so stages 9 and 10 reuse pages 0 and
     * 1, and every page is gone from 0.77 on.
     */
    private static void animatePage(
        DeathScene scene,
        class_8113.class_8122 display,
        int index,
        float p
    ) {
        int stage = dayIndex(p);
        float start = DAY_STAGES[stage];
        float end = stage + 1 < DAY_STAGES.length
            ? DAY_STAGES[stage + 1]
            : 0.77F;
        // The flip takes the last 45% of the stage window; for stage 3 (0.27 to 0.34) it runs from
        // about 0.3085 to 0.34.
        float turn = AnimationTimeline.smooth(
            AnimationTimeline.phase(
                p, start + (end - start) * 0.55F, end
            )
        );
        float visibility = p < 0.77F && index == stage % PAGES
            ? 1 : 0;
        float angle = (float) Math.toRadians(178 * turn);
        float width = 0.62F, height = 0.40F;
        // Turns the page up to 178 degrees about its top edge: the hinge sits half a page above
        // PAGE_Y, and the center is the hinge plus the rotated half-height offset, so at turn 0
        // the center is at PAGE_Y.
        Quaternionf rotation = new Quaternionf().rotationX(-angle);
        Vector3f hinge = new Vector3f(
            0,
            PAGE_Y + height * 0.5F,
            PAGE_Z - index * 0.002F
        );
        Vector3f centerOffset = rotation.transform(
            new Vector3f(0, -height * 0.5F, 0)
        );
        Vector3f center = hinge.add(centerOffset);
        // Hidden pages keep a 0.001 scale instead of zero.
        float size = Math.max(0.001F, visibility);
        setDisplayTransform(
            scene,
            display,
            center.x,
            center.y,
            center.z,
            width * size,
            height * size,
            0.012F * size,
            rotation
        );
    }
    private static void updateDayCounter(
        DeathScene scene,
        class_8113.class_8123 display,
        float p
    ) {
        // Sets new text only when the label changes, then rebuilds the render state at once so the
        // new text shows the same frame.
        int day = dayIndex(p);
        if (!display.method_48915().getString().equals(DAYS[day])) {
            display.method_48911(class_2561.method_43470(DAYS[day]).method_27694(
                s -> s.method_36139(0x252525).method_10982(true)
            ));
            refreshTextState(display);
        }
        // Scales the label to fit a fixed width, capped at 0.58: a label 40 units wide gives 0.64
        // / 1.0, capped to 0.58, and one 80 wide gives 0.32; Math.max keeps an empty width from
        // dividing by zero.
        float size = Math.min(
            0.58F,
            0.64F / (Math.max(
                1,
                class_310.method_1551().field_1772.method_1727(DAYS[day])
            ) * 0.025F)
        );
        setDisplayTransform(
            scene,
            display,
            0,
            2.3400002F,
            -0.025F,
            size,
            size,
            size,
            new Quaternionf().rotationY((float) Math.PI)
        );
    }
    /**
     * Same three steps, in the same order, as the end of setDisplayTransform: replace the render
     * state, refresh the sub-state, then clear the dirty flag.
     */
    private static void refreshTextState(class_8113.class_8123 display) {
        var access = (DisplayStateAccess) display;
        access.deathanimations$setRenderState(
            access.deathanimations$freshRenderState()
        );
        access.deathanimations$refreshSubState(false, 1);
        access.deathanimations$setDirty(false);
    }
    private static void animateHair(
        DeathScene scene,
        class_8113.class_8115 display,
        int i,
        float p
    ) {
        // Reveal follows aging, not raw progress, and each of the four pieces starts 0.025 later
        // than the one before it.
        float reveal = AnimationTimeline.smooth(
            AnimationTimeline.phase(
                aging(p),
                0.04F + i * 0.025F,
                0.30F + i * 0.025F
            )
        );
        float stay = 1 - AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.78F, 0.86F)
        );
        // Hair stays hidden while the avatar has a non-empty stack in that equipment slot.
        if (!scene.avatar.method_6118(class_1304.field_6169).method_7960()) {
            reveal = 0;
        }
        // Each piece changes block once progress passes 0.43 + 0.035 * i, so piece 3 changes at
        // 0.535; the block is set only when it differs from the current one.
        class_2248 hair = p < 0.43F + i * 0.035F
            ? class_2246.field_10222
            : class_2246.field_10446;
        if (!display.method_48884().equals(hair.method_9564())) {
            display.method_48883(hair.method_9564());
        }
        // Rows are x, y, z, width, height and depth of each piece; i must be 0 to 3.
        float[][] pieces = {
            {0, 1.89F, 0.000F, 0.480F, 0.065F, 0.460F},
            {-0.245F, 1.73F, 0.030F, 0.045F, 0.240F, 0.420F},
            {0.245F, 1.73F, 0.030F, 0.045F, 0.240F, 0.420F},
            {0, 1.84F, -0.240F, 0.320F, 0.090F, 0.060F}
        };
        float[] piece = pieces[i];
        float visibility = reveal * stay;
        setBlockTransform(
            scene,
            display,
            piece[0],
            piece[1],
            piece[2],
            piece[3] * visibility,
            piece[4] * visibility,
            piece[5] * visibility,
            new Quaternionf()
        );
    }
    private static void animateBeard(
        DeathScene scene,
        class_8113.class_8115 display,
        int i,
        float p
    ) {
        // The middle strand (2) grows longest, 0.05 + 0.96 * growth, while the outer strands 0 and
        // 4 reach only 0.05 + 0.72 * growth.
        int strand = i / 7, row = i % 7;
        float growth = AnimationTimeline.smooth(
            AnimationTimeline.phase(aging(p), 0.10F, 0.96F)
        );
        float stage = AnimationTimeline.smooth(
            AnimationTimeline.phase(
                aging(p),
                0.08F + strand * 0.010F,
                0.20F + strand * 0.010F
            )
        );
        float stay = 1 - AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.78F, 0.86F)
        );
        // Unlike hair, the beard changes block based on aging rather than progress, strand by
        // strand.
        class_2248 wool = aging(p) < 0.45F + strand * 0.035F
            ? class_2246.field_10222
            : class_2246.field_10446;
        if (!display.method_48884().equals(wool.method_9564())) {
            display.method_48883(wool.method_9564());
        }
        // t goes from 0.5 / 7 at the top row to 6.5 / 7 at the tip; width tapers by 1 - 0.58 * t *
        // t, so the tip is about half as wide as the top.
        float t = (row + 0.5F) / 7;
        float length = 0.05F
            + (0.96F - Math.abs(strand - 2) * 0.12F) * growth;
        float visibility = stage * stay;
        float width = (0.042F + 0.022F * growth) * (1 - 0.58F * t * t);
        float height = length / 7 * 1.16F * visibility;
        // Computes the head pitch itself and calls setDisplayTransform directly; going through
        // setBlockTransform would rotate by the head a second time.
        float headPitch = -pose(scene, 0).xRot();
        Vector3f chin = new Quaternionf().rotationX(headPitch).transform(
            new Vector3f(0, 0.06300008F, -0.285F)
        ).add(0, 1.407F, 0);
        // Lower rows hang closer to vertical as the beard grows: a fully grown tip keeps about
        // 0.30 of the head pitch (1 - 0.75 * 6.5 / 7).
        float angle = headPitch * (1 - 0.75F * growth * t);
        // Strands spread sideways from the middle and narrow toward the tip; odd strands sit 0.014
        // further back so neighbours do not overlap.
        Vector3f hang = new Quaternionf().rotationX(angle).transform(
            new Vector3f(
                (strand - 2) * 0.052F * (1 - 0.38F * t),
                -length * t,
                -0.035F * growth * t - (strand % 2) * 0.014F
            )
        );
        chin.add(hang);
        setDisplayTransform(
            scene,
            display,
            chin.x,
            chin.y,
            chin.z,
            width * visibility,
            height,
            (0.045F + 0.025F * growth) * visibility,
            new Quaternionf().rotationX(angle)
        );
    }
    private static void animateWrinkle(
        DeathScene scene,
        class_8113.class_8115 display,
        int i,
        float p
    ) {
        // Timed on raw progress and staggered by 0.055: wrinkle 0 appears over 0.47 to 0.58,
        // wrinkle 1 over 0.525 to 0.635, wrinkle 2 over 0.58 to 0.69.
        float reveal = AnimationTimeline.smooth(
            AnimationTimeline.phase(
                p, 0.47F + i * 0.055F, 0.58F + i * 0.055F
            )
        );
        float stay = 1 - AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.78F, 0.86F)
        );
        // Rows are x, y, z and width; height and depth are fixed thin values.
        float[][] lines = {
            {-0.115F, 1.61F, -0.263F, 0.095F},
            {0.115F, 1.61F, -0.263F, 0.095F},
            {0, 1.535F, -0.264F, 0.130F}
        };
        float[] line = lines[i];
        float visibility = reveal * stay;
        setBlockTransform(
            scene,
            display,
            line[0],
            line[1],
            line[2],
            line[3] * visibility,
            0.016F * visibility,
            0.014F * visibility,
            new Quaternionf()
        );
    }
    /**
     * Returns the first skeleton among the props, or null when none was created.
     */
    static class_1613 skeleton(DeathScene scene) {
        for (class_1297 prop : scene.props) {
            if (prop instanceof class_1613 skeleton) return skeleton;
        }
        return null;
    }
    static void drawPreviewCaption(
        class_332 graphics,
        DeathScene scene,
        int x,
        int y,
        int width,
        int height
    ) {
        float p = scene.progress();
        // Picks the stage the same way dayIndex does.
        int day = 0;
        for (int i = 1; i < DAY_STAGES.length; i++) {
            if (p >= DAY_STAGES[i]) day = i;
        }
        class_327 font = class_310.method_1551().field_1772;
        // Fits the label to the preview width minus 6, never scaling above 1.4.
        float scale = Math.min(
            1.4F, (width - 6) / (float) Math.max(1, font.method_1727(DAYS[day]))
        );
        Matrix3x2fStack matrix = graphics.method_51448();
        matrix.pushMatrix();
        matrix.translate(x + width * 0.5F, y + 3);
        matrix.scale(scale, scale);
        graphics.method_25300(font, DAYS[day], 0, 0, 0xFFFFFFFF);
        matrix.popMatrix();
        // Shows the two caption lines over the same 0.68 to 0.78 span in which the world caption
        // is visible; the second line sits 11 units below, a 9-unit line plus a 2-unit gap.
        if (p >= 0.68F && p < 0.78F) {
            matrix.pushMatrix();
            matrix.translate(x + width * 0.5F, y + height * 0.45F);
            float jokeScale = Math.min(
                1.4F,
                (width - 6) / (float) Math.max(
                    font.method_1727("drnames age"),
                    font.method_1727("integer max")
                )
            );
            matrix.scale(jokeScale, jokeScale);
            graphics.method_25300(font, "drnames age", 0, 0, 0xFFFFFFFF);
            graphics.method_25300(
                font,
                "integer max",
                0,
                9 + 2,
                0xFFFFFFFF
            );
            matrix.popMatrix();
        }
    }
    static float skeletonScale(DeathScene scene) {
        return 1;
    }
    static void trackSkeleton(Object state, DeathScene scene) {
        SKELETON_STATES.put(state, scene);
    }
    /**
     * Returns null for a render state never passed to trackSkeleton.
     */
    public static DeathScene skeletonScene(Object state) {
        return SKELETON_STATES.get(state);
    }
    /**
     * Packs white with an alpha that rises over 0.78 to 0.86 and falls over 0.86 to 0.895; alpha
     * 0.5 gives 128 << 24 | 0xFFFFFF.
     */
    public static int skeletonTint(DeathScene scene) {
        float p = scene.progress();
        float alpha = AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.78F, 0.86F)
        ) * (1 - AnimationTimeline.smooth(
            AnimationTimeline.phase(p, 0.86F, 0.895F)
        ));
        return (Math.round(alpha * 255) << 24) | 0x00FFFFFF;
    }
    /**
     * Tip angle in degrees, rising from 0 to 88 over progress 0.86 to 0.96.
     */
    static float skeletonFall(DeathScene scene) {
        return 88 * AnimationTimeline.smooth(
            AnimationTimeline.phase(scene.progress(), 0.86F, 0.96F)
        );
    }
    /**
     * How far the lowest point moves as the skeleton tips: 0 at 0 degrees and about 0.626 at 88
     * degrees (0.98 * (1 - 0.0349) - 0.32 * 0.9994).
     */
    static float skeletonBottom(DeathScene scene) {
        float angle = (float) Math.toRadians(skeletonFall(scene));
        return 0.98F - 0.98F * (float) Math.cos(angle)
            - 0.32F * (float) Math.sin(angle);
    }
    /**
     * Attaches a point to the head by rotating it with the head pitch about height 1.407, then
     * puts the head rotation in front of the piece's own rotation.
     */
    private static void setBlockTransform(
        DeathScene scene,
        class_8113.class_8115 display,
        float x,
        float y,
        float z,
        float sx,
        float sy,
        float sz,
        Quaternionf localRotation
    ) {
        float headPitch = -pose(scene, 0).xRot();
        Quaternionf head = new Quaternionf().rotationX(headPitch);
        Vector3f point = head.transform(
            new Vector3f(x, y - 1.407F, z)
        ).add(0, 1.407F, 0);
        x = point.x;
        y = point.y;
        z = point.z;
        localRotation = new Quaternionf(head).mul(localRotation);
        setDisplayTransform(scene, display, x, y, z, sx, sy, sz, localRotation);
    }
    /**
     * Maps a scene-local transform to the world: scale by the root scales, apply root pitch and
     * roll about pivotY, turn by sceneFacing, add the root offset, then place the prop relative to
     * the scene origin.
     */
    private static void setDisplayTransform(
        DeathScene scene,
        class_8113 display,
        float x,
        float y,
        float z,
        float sx,
        float sy,
        float sz,
        Quaternionf localRotation
    ) {
        DeathScene.Root root = scene.root();
        Quaternionf facing = new Quaternionf().rotationY(
                (float) Math.toRadians(scene.sceneFacing)
            );
        Vector3f local = new Vector3f(x, y, z)
            .mul(root.sx(), root.sy(), root.sz());
        Quaternionf rootRotation = new Quaternionf()
            .rotationX((float) Math.toRadians(root.pitch()))
            .rotateZ((float) Math.toRadians(root.roll()));
        // Shifting by pivotY before rotating and back afterwards makes the root tilt about that
        // height instead of the origin.
        local.y -= root.pivotY();
        rootRotation.transform(local);
        local.y += root.pivotY();
        facing.transform(local);
        Vector3f position = new Vector3f(local)
            .add(root.x(), root.y(), root.z());
        // Rotation composes as facing, then root, then local, matching the order used for the
        // position.
        Quaternionf rotation = new Quaternionf(facing).mul(rootRotation)
            .mul(localRotation);
        // Only the day counter keeps its rotation; other text displays stay unrotated
        if (display instanceof class_8113.class_8123
            && display != scene.props.get(DAY_INDEX)) {
            rotation.identity();
        }
        // Block props get an offset of minus half their scaled size, rotated, so the box is
        // centred on the position instead of starting at it.
        Vector3f offset = display instanceof class_8113.class_8115
            ? rotation.transform(
                new Vector3f(-sx * 0.5F, -sy * 0.5F, -sz * 0.5F)
            )
            : new Vector3f();
        display.method_48849(new class_4590(
            offset, rotation, new Vector3f(sx, sy, sz), new Quaternionf()
        ));
        display.method_5814(
            scene.x + position.x,
            scene.y + position.y,
            scene.z + position.z
        );
        // Copies the new coordinates into the other stored position fields so none of them lags
        // behind.
        display.field_6014 = display.field_6038 = display.method_23317();
        display.field_6036 = display.field_5971 = display.method_23318();
        display.field_5969 = display.field_5989 = display.method_23321();
        // Rebuilds the render state right away so this frame's transform is used without waiting
        // for the dirty flag.
        var access = (DisplayStateAccess) display;
        access.deathanimations$setRenderState(
            access.deathanimations$freshRenderState()
        );
        access.deathanimations$refreshSubState(false, 1);
        access.deathanimations$setDirty(false);
    }
}
