/*
 * Drives a six-part jointed ragdoll for a bullet-impact death, with time zero at the progress of
 * the animation's first event. The constructor reads each body part's rest pivot and geometry from
 * the model, and reset lays the parts out at the scene position, turned a half-turn about Z.
 * ensure steps a JointedRagdoll one whole tick at a time up to the time since impact. It applies
 * the kick impulses on the first step and records the first upper-body ground contact as the
 * landing age and point. pose blends the last two captured frames by the partial tick and converts
 * them back into model-local Motion offsets and Euler angles.
 */
package com.prirenex.deathanimation.client;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class BulletImpactRagdoll {
    /**
     * Used both when laying parts out in reset and when converting back in pose, so the two stay
     * inverse.
     */
    private static final float SCALE = 0.9375F;
    private final DeathScene scene;
    private final Vector3f[] centers = new Vector3f[6];
    private final Vector3f[] pivots = new Vector3f[6];
    private final DeathBodyRig.Geometry[] geometry = new DeathBodyRig.Geometry[6];
    private final BodyFragment[] pieces = new BodyFragment[6];
    private final Quaternionf facing;
    private JointedRagdoll solver;
    private Frame previous;
    private Frame current;
    private int simulated;
    private boolean kicked;
    private float landingAge = -1.0F;
    private class_243 landingPoint;

    public static float impactPhase(DeathScene scene) {
        // Progress of the recipe's first event; getFirst throws if the recipe has no events.
        return AnimationCatalog.recipe(scene.animation).events().getFirst().p();
    }

    private float impactTick() {
        return impactPhase(scene) * AnimationTimeline.ticks(scene.animation);
    }

    BulletImpactRagdoll(DeathScene scene, class_572<?> model) {
        this.scene = scene;
        facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));

        for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
            int i = part.ordinal();
            class_630 bone = DeathBodyRig.part(model, part);
            class_5603 rest = bone.method_41921();
            geometry[i] = DeathBodyRig.geometry(bone);
            pivots[i] = new Vector3f(
                    rest.comp_2997(),
                    rest.comp_2998(),
                    rest.comp_2999()).div(16.0F);
            centers[i] = new Vector3f(pivots[i]).add(geometry[i].center());
        }
        reset();
    }

    private class_243 rotate(class_243 v) {
        return JointedRagdoll.rotate(facing, v);
    }

    private void reset() {
        simulated = 0;
        kicked = false;
        landingAge = -1.0F;
        landingPoint = null;
        for (int i = 0; i < 6; i++) {
            // Mirrors x and flips y about 1.501 to match the Z half-turn on the rotation; pose
            // undoes exactly this.
            class_243 local = new class_243(
                    -centers[i].x * SCALE,
                    (1.501 - centers[i].y) * SCALE,
                    centers[i].z * SCALE);
            class_243 position = rotate(local).method_1031(scene.x, scene.y, scene.z);
            pieces[i] = new BodyFragment(
                    position,
                    class_243.field_1353,
                    new Vector3f(),
                    new Vector3f(),
                    geometry[i],
                    0.0F,
                    SCALE);
            pieces[i].worldRotation(new Quaternionf(facing).rotateZ((float) Math.PI));
            // Sets the previous rotation equal to the current one so the first step has no spin to
            // interpolate from.
            pieces[i].previousRotation.set(pieces[i].rotation);
        }
        solver = new JointedRagdoll(pieces, centers, pivots);
        current = capture();
        previous = current;
    }

    private void kick() {
        float[] mass = {5.0F, 30.0F, 4.0F, 4.0F, 9.0F, 9.0F};
        // The seed's low 8 bits give a sideways bias between -0.0125 and 0.0125; byte 255, for
        // example, gives 0.0125.
        double deflection = ((scene.seed & 255L) / 255.0 - 0.5) * 0.025;
        for (int i = 0; i < 6; i++) {
            double side = (i == 2 ? -0.055 : i == 3 ? 0.055 : 0.0)
                    + (i == 4 ? -0.015 : i == 5 ? 0.015 : 0.0);
            double forward = i == 0 ? -0.16 : i >= 4 ? -0.055 : -0.10;
            double up = i == 0 ? 0.14 : i >= 4 ? 0.045 : 0.085;
            // Each part's push is multiplied by its mass entry and turned by the facing; part 1
            // then gets a further, larger impulse with a second vector.
            solver.impulse(i, rotate(new class_243(side + deflection, up, forward).method_1021(mass[i])),
                    class_243.field_1353);
        }
        solver.impulse(1, rotate(new class_243(0.0, 0.80, -5.0)), rotate(new class_243(0.025, 0.22, 0.14)));
        kicked = true;
    }

    private void ensure(float elapsed) {
        // Resets only when time goes back by more than about one tick, so normal partial-tick
        // jitter does not restart the simulation.
        if (elapsed < simulated - 1.001F && simulated > 0) {
            reset();
        }
        // Rounded up so current is always at or after elapsed; elapsed 2.3 steps to 3, and pose
        // then blends 0.3 of the way from frame 2 to frame 3.
        int target = Math.max(0, (int) Math.ceil(elapsed));
        while (simulated < target) {
            previous = current;
            if (!kicked) {
                kick();
            }
            solver.tick(
                    scene.level,
                    scene.gui,
                    scene.gui ? scene.y : scene.floorY);
            ++simulated;
            int contact = solver.upperGroundContact();
            // Contacts in the first four ticks are ignored; the landing age is stored in scene
            // ticks by adding impactTick.
            if (landingAge < 0.0F && simulated > 4 && contact >= 0) {
                landingAge = impactTick() + simulated;
                class_238 bounds = pieces[contact].bounds();
                landingPoint = new class_243(
                        pieces[contact].position.field_1352,
                        bounds.field_1322,
                        pieces[contact].position.field_1350);
            }
            current = capture();
        }
    }

    /**
     * Execute the ragdoll simulation for this animation tick.
     */
    public void tick() {
        ensure(scene.age - impactTick());
    }

    private Frame capture() {
        class_243[] positions = new class_243[6];
        Quaternionf[] rotations = new Quaternionf[6];
        for (int i = 0; i < 6; i++) {
            positions[i] = pieces[i].position;
            rotations[i] = pieces[i].worldRotation();
        }
        return new Frame(positions, rotations);
    }

    public DeathBodyRig.Motion[] pose() {
        float partial = class_310.method_1551().method_61966().method_60637(false);
        // Adds the partial tick scaled by animationSpeed so the pose moves smoothly between ticks.
        float elapsed = scene.age + partial * DeathAnimationConfig.INSTANCE.animationSpeed - impactTick();
        ensure(elapsed);
        float blend = simulated == 0 ? 1.0F : Math.clamp(elapsed - (simulated - 1), 0.0F, 1.0F);
        DeathBodyRig.Motion[] result = new DeathBodyRig.Motion[6];
        for (int i = 0; i < 6; i++) {
            class_243 position = previous.positions[i].method_35590(current.positions[i], blend)
                    .method_1023(scene.x, scene.y, scene.z);
            Vector3f local = new Vector3f(
                    (float) position.field_1352,
                    (float) position.field_1351,
                    (float) position.field_1350).div(-SCALE, -SCALE, SCALE).add(0.0F, 1.501F, 0.0F).sub(centers[i]);
            Quaternionf worldRotation = new Quaternionf(previous.rotations[i]).slerp(current.rotations[i], blend);
            // Removes the half-turn applied in reset before taking ZYX Euler angles.
            Vector3f angles = new Quaternionf().rotationZ(-(float) Math.PI).mul(worldRotation)
                    .getEulerAnglesZYX(new Vector3f());
            result[i] = new DeathBodyRig.Motion(true, local.x, local.y, local.z, angles.x, angles.y, angles.z);
        }
        return result;
    }

    public List<BodyFragment> pieces() {
        // Empty until the kick has been applied.
        return kicked ? Arrays.asList(pieces) : List.of();
    }

    public float landingAge() {
        // Stays -1 until a landing is detected.
        return landingAge;
    }

    public class_243 landingPoint() {
        return landingPoint;
    }

    @Environment(EnvType.CLIENT)
    private record Frame(class_243[] positions, Quaternionf[] rotations) {
    }
}
