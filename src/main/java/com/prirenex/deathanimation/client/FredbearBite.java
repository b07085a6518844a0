/*
 * Builds and poses a blocky Fredbear head out of display entities, one per entry in HEAD. spawn
 * creates each display with its block at the scene origin, hands it to the caller's consumer, then
 * poses everything once. animate is rerun with the scene's progress and pairs HEAD entries with
 * scene.props by index, so the props must start with these displays in HEAD order. Lower-jaw parts
 * swing open around a hinge and snap shut at BITE_FRAME, after which the head lifts;
 * heldHeadPosition exposes that lift to other code.
 */
package com.prirenex.deathanimation.client;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class FredbearBite {
    /**
     * x, y, z is the part's center in head space before facing is applied, sx, sy, sz is its box
     * size, and lowerJaw marks parts that swing with the jaw.
     */
    @Environment(EnvType.CLIENT)
    private record Part(String block, float x, float y, float z, float sx, float sy, float sz, boolean lowerJaw) {
    }

    /**
     * Order matters here, because animate matches each entry to the prop at the same index.
     */
    private static final List<Part> HEAD = List.of(
            part("gold_block", 0, 0.03f, 0.02f, 0.88f, 0.82f, 0.62f),
            part("yellow_concrete", 0, 0.36f, 0.01f, 0.72f, 0.42f, 0.64f),
            part("gold_block", 0, -0.20f, 0.03f, 0.72f, 0.32f, 0.58f),
            part("yellow_terracotta", -0.39f, 0.04f, 0.02f, 0.18f, 0.63f, 0.58f),
            part("yellow_terracotta", 0.39f, 0.04f, 0.02f, 0.18f, 0.63f, 0.58f),
            part("gold_block", -0.51f, 0.43f, 0.01f, 0.25f, 0.30f, 0.30f),
            part("gold_block", 0.51f, 0.43f, 0.01f, 0.25f, 0.30f, 0.30f),
            part("yellow_terracotta", -0.51f, 0.44f, -0.16f, 0.12f, 0.16f, 0.025f),
            part("yellow_terracotta", 0.51f, 0.44f, -0.16f, 0.12f, 0.16f, 0.025f),
            part("black_concrete", -0.21f, 0.16f, -0.315f, 0.24f, 0.24f, 0.075f),
            part("black_concrete", 0.21f, 0.16f, -0.315f, 0.24f, 0.24f, 0.075f),
            part("white_concrete", -0.21f, 0.16f, -0.365f, 0.15f, 0.16f, 0.035f),
            part("white_concrete", 0.21f, 0.16f, -0.365f, 0.15f, 0.16f, 0.035f),
            part("black_concrete", -0.195f, 0.15f, -0.39f, 0.055f, 0.085f, 0.025f),
            part("black_concrete", 0.225f, 0.15f, -0.39f, 0.055f, 0.085f, 0.025f),
            part("gold_block", -0.22f, 0.34f, -0.34f, 0.31f, 0.095f, 0.095f),
            part("gold_block", 0.22f, 0.34f, -0.34f, 0.31f, 0.095f, 0.095f),
            part("gold_block", -0.17f, -0.045f, -0.345f, 0.32f, 0.24f, 0.20f),
            part("gold_block", 0.17f, -0.045f, -0.345f, 0.32f, 0.24f, 0.20f),
            part("black_concrete", 0, -0.245f, -0.355f, 0.49f, 0.30f, 0.08f),
            part("blackstone", 0, -0.245f, -0.405f, 0.40f, 0.22f, 0.035f),
            part("black_concrete", 0, 0.025f, -0.475f, 0.21f, 0.14f, 0.10f),
            part("light_gray_concrete", -0.055f, 0.055f, -0.522f, 0.045f, 0.035f, 0.018f),
            part("light_gray_concrete", 0.055f, 0.055f, -0.522f, 0.045f, 0.035f, 0.018f),
            part("bone_block", -0.20f, -0.132f, -0.443f, 0.075f, 0.13f, 0.07f),
            part("bone_block", -0.10f, -0.145f, -0.449f, 0.075f, 0.15f, 0.07f),
            part("bone_block", 0, -0.150f, -0.450f, 0.075f, 0.16f, 0.07f),
            part("bone_block", 0.10f, -0.145f, -0.449f, 0.075f, 0.15f, 0.07f),
            part("bone_block", 0.20f, -0.132f, -0.443f, 0.075f, 0.13f, 0.07f),
            jaw("yellow_terracotta", 0, -0.45f, -0.36f, 0.60f, 0.24f, 0.27f),
            jaw("gold_block", -0.29f, -0.36f, -0.24f, 0.16f, 0.26f, 0.24f),
            jaw("gold_block", 0.29f, -0.36f, -0.24f, 0.16f, 0.26f, 0.24f),
            jaw("bone_block", -0.20f, -0.34f, -0.475f, 0.075f, 0.10f, 0.06f),
            jaw("bone_block", -0.10f, -0.33f, -0.490f, 0.075f, 0.11f, 0.06f),
            jaw("bone_block", 0, -0.325f, -0.495f, 0.075f, 0.12f, 0.06f),
            jaw("bone_block", 0.10f, -0.33f, -0.490f, 0.075f, 0.11f, 0.06f),
            jaw("bone_block", 0.20f, -0.34f, -0.475f, 0.075f, 0.10f, 0.06f),
            part("iron_block", -0.36f, -0.27f, -0.275f, 0.12f, 0.12f, 0.12f),
            part("iron_block", 0.36f, -0.27f, -0.275f, 0.12f, 0.12f, 0.12f),
            part("purple_concrete", 0, 0.57f, -0.015f, 0.57f, 0.12f, 0.46f),
            part("purple_concrete", 0, 0.78f, 0.015f, 0.35f, 0.34f, 0.32f),
            part("magenta_concrete", 0, 0.65f, -0.005f, 0.37f, 0.065f, 0.34f),
            part("yellow_concrete", 0, 0.48f, -0.01f, 0.40f, 0.055f, 0.37f));

    /**
     * The jaw pivot in head space; jaw parts rotate about the X axis through this point.
     */
    private static final float HINGE_Y = -0.25f;
    private static final float HINGE_Z = -0.28f;
    /**
     * The progress at which the jaw finishes closing and the head lift begins.
     */
    static final float BITE_FRAME = 0.565f;
    static final float HEAD_HOLD_END = 0.720f;

    private FredbearBite() {
    }

    private static Part part(String block, float x, float y, float z, float sx, float sy, float sz) {
        return new Part(block, x, y, z, sx, sy, sz, false);
    }

    private static Part jaw(String block, float x, float y, float z, float sx, float sy, float sz) {
        return new Part(block, x, y, z, sx, sy, sz, true);
    }

    public static void spawn(DeathScene scene, Consumer<class_1297> add) {
        for (Part part : HEAD) {
            class_8113.class_8115 display = class_1299.field_42460.method_5883(scene.level, class_3730.field_16462);
            if (display == null) {
                continue;
            }
            // Resolves the part's block id in the block registry and applies that block's default
            // state.
            display.method_48883(class_7923.field_41175.method_63535(class_2960.method_60656(part.block())).method_9564());
            display.method_5814(scene.x, scene.y, scene.z);
            add.accept(display);
        }
        // Posing right away gives the new displays their first transform, so their scale follows
        // reveal from the first frame.
        animate(scene);
    }

    public static void animate(DeathScene scene) {
        float p = scene.progress();
        float reveal = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.19f, 0.27f));
        float fade = 1.0f - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.86f, 0.96f));
        float approach = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.40f, 0.53f));
        float biteDrop = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.42f, 0.53f));
        // The head drops and moves in while the jaw opens, then the jaw snaps shut
        // and the head lifts after the bite.
        float headY = 2.48f - 0.12f * approach - 0.31f * biteDrop + headLift(p);
        float headZ = 0.92f - 0.52f * approach;
        // The opening ramp over 0.22 to 0.31 is multiplied by one minus the closing ramp over
        // 0.525 to BITE_FRAME, so the jaw is shut once the closing ramp is full; at its widest,
        // jawOpen is 62 degrees.
        float open = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.22f, 0.31f))
                * (1.0f - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.525f, BITE_FRAME)));
        float jawOpen = 62.0f * open;
        float jawAngle = (float) Math.toRadians(-jawOpen);
        Quaternionf face = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        // Stops at whichever list is shorter.
        for (int i = 0; i < HEAD.size() && i < scene.props.size(); i++) {
            class_1297 entity = scene.props.get(i);
            // Removed entities and props that are not displays keep their slot but are skipped.
            if (entity.method_31481() || !(entity instanceof class_8113 display)) {
                continue;
            }
            Part part = HEAD.get(i);
            float openDrop = part.lowerJaw() ? -0.45f * open : 0;
            Vector3f local = new Vector3f(part.x(), part.y(), part.z());
            Quaternionf rotation = new Quaternionf();
            // Jaw parts are moved into hinge-relative space, rotated about X, and moved back,
            // adding a downward drop of 0.45 and a forward shift of 0.06 at full open. The same
            // rotation is kept for the display's own orientation.
            if (part.lowerJaw()) {
                local.sub(0, HINGE_Y, HINGE_Z);
                rotation.rotationX(jawAngle).transform(local);
                local.add(0, HINGE_Y + openDrop, HINGE_Z - 0.06f * open);
                rotation.rotationX(jawAngle);
            }
            local.add(0, headY, headZ);
            // Facing rotates the fully built head position about the scene origin, and premul
            // applies it after the jaw tilt.
            face.transform(local);
            rotation.premul(face);
            float visible = reveal * fade;
            Vector3f scale = new Vector3f(part.sx() * visible, part.sy() * visible, part.sz() * visible);
            // Shifting by minus half the scaled size, rotated, centers the block on the entity
            // position so it scales and turns about its middle.
            Vector3f offset = rotation.transform(new Vector3f(scale).mul(-0.5f));
            display.method_48849(new class_4590(offset, rotation, scale, new Quaternionf()));
            entity.method_5814(scene.x + local.x, scene.y + local.y, scene.z + local.z);
            // Copying the new coordinates into the earlier-tick position fields stops render
            // interpolation from blending in a stale position.
            entity.field_6014 = entity.field_6038 = entity.method_23317();
            entity.field_6036 = entity.field_5971 = entity.method_23318();
            entity.field_5969 = entity.field_5989 = entity.method_23321();
        }
    }

    /**
     * Returns a fixed point 1.6415625 above the scene origin, raised by the current headLift
     * rather than following the animated headY.
     */
    static class_243 heldHeadPosition(DeathScene scene) {
        return new class_243(scene.x, scene.y + 1.6415625 + headLift(scene.progress()), scene.z);
    }

    /**
     * Adds up to 0.32 across progress BITE_FRAME to 0.65, through the eased phase.
     */
    private static float headLift(float progress) {
        return 0.32f * AnimationTimeline.smooth(AnimationTimeline.phase(progress, BITE_FRAME, 0.65f));
    }
}
