package com.prirenex.deathanimation.client;

import java.util.function.Consumer;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// The carpet of the carpet roll: a flat strip the body lies on and the roll it is
// wound into. The roll's front and radius follow CarpetPlayerWrap, which draws the
// body itself, so the body parts keep a neutral pose.
@Environment(EnvType.CLIENT)
final class CarpetRoll {
    private static final String CARPET = "red_wool";
    private static final float END = .84F, LENGTH = 1.0F, THICKNESS = 1F / 16F, HIDDEN = .0001F;
    // Radius of the outer quarter turn the wrap still draws, relative to the spiral's base radius.
    private static final float ROLL_RADIUS = (float) Math.exp(-.095 * Math.PI / 2);

    private CarpetRoll() {}

    static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        // The arms fade as the body is laid down, so held items do not float at the standing hand.
        float alpha = part == 2 || part == 3
            ? 1F - AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), 0F, .04F)) : 1F;
        return new DeathBodyRig.Motion(false, 0, 0, 0, 0, 0, 0, -1F, alpha);
    }

    static void spawn(DeathScene scene, Consumer<class_1297> add) {
        // The flat strip, then two square logs a quarter turn apart that make the roll.
        for (int i = 0; i < 3; i++) {
            class_8113.class_8115 display = class_1299.field_42460.method_5883(scene.level, class_3730.field_16462);
            // If an entity cannot be made, spawning stops with fewer than three props, and animate
            // then does nothing.
            if (display == null) return;
            display.method_48883(class_7923.field_41175.method_63535(class_2960.method_60656(CARPET)).method_9564());
            display.method_5875(true);
            add.accept(display);
        }
        // Placed at once, so the first frame already shows the props posed.
        animate(scene);
    }

    static void animate(DeathScene scene) {
        // The strip and both logs must exist.
        if (scene.props.size() < 3) return;
        // front runs from -2 to 2 as the eased phase goes from 0 to 1.
        float front = -2F + 4F * AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), .08F, END));
        // The roll grows as it advances: base is .16 at front -2 and .54 at front 2.
        float base = .16F + .095F * (front + 2F);
        // ROLL_RADIUS is about 0.861, so a base of .54 gives a radius near .465.
        float radius = base * ROLL_RADIUS;
        float strip = 2F - front;
        // The strip covers x from front to 2. It is 4 long and centred at 0 at the start, and
        // shrinks away at the end. Below .01 it gets a tiny width instead of zero.
        place(scene, scene.props.get(0), front + strip / 2F, THICKNESS / 2F,
            strip < .01F ? HIDDEN : strip, THICKNESS, LENGTH, new Quaternionf());
        // The distance rolled divided by the base radius, so the roll turns as though rolling
        // along the floor.
        float spin = -(front + 2F) / base;
        for (int i = 1; i < 3; i++) {
            // The second log is offset by π/4, so the two squares together give an eight-cornered
            // outline.
            place(scene, scene.props.get(i), front, .03125F + base, 2F * radius, 2F * radius, LENGTH,
                new Quaternionf().rotationZ(spin + (i - 1) * (float) Math.PI / 4F));
        }
    }

    // Places a block display centred at (x, y, 0) of the laid body's frame.
    private static void place(DeathScene scene, class_1297 entity, float x, float y, float sx, float sy, float sz,
                              Quaternionf local) {
        if (!(entity instanceof class_8113 display)) return;
        Quaternionf facing = new Quaternionf().rotationY(
            (float) Math.toRadians(scene.sceneFacing + 180F - scene.avatar.field_6283));
        Vector3f position = facing.transform(new Vector3f(x, y, 0F));
        Quaternionf rotation = facing.mul(local);
        // The box is shifted back by half its size, turned with it, so the given point is its
        // centre.
        display.method_48849(new class_4590(
            rotation.transform(new Vector3f(-sx * .5F, -sy * .5F, -sz * .5F)), rotation,
            new Vector3f(sx, sy, sz), new Quaternionf()));
        // GUI scenes use the scene's own height; world scenes use the floor.
        display.method_5814(scene.x + position.x,
            (scene.gui ? scene.y : scene.floorY) + position.y, scene.z + position.z);
        // Each stored copy of the position takes the new one, so nothing is left at the old place.
        display.field_6014 = display.field_6038 = display.method_23317();
        display.field_6036 = display.field_5971 = display.method_23318();
        display.field_5969 = display.field_5989 = display.method_23321();
        var access = (DisplayStateAccess) display;
        access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
        access.deathanimations$refreshSubState(false, 1);
        access.deathanimations$setDirty(false);
    }
}
