/*
 * Draws the carpet-roll death by splitting each visible part's quads into patches and moving every
 * patch corner through a fixed chain. laid turns the body onto the ground, front gives the roll
 * edge for the current progress, and deform either presses a point flat ahead of the edge or
 * places it on a logarithmic spiral behind it. covered uses the same spiral to skip patches wound
 * more than a quarter turn in. Nothing is drawn from progress .84 onward.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Rolls the player up like a carpet. Every skin face is split into small patches,
// laid flat on the ground and wound into a spiral whose front advances across the
// body; patches already hidden inside the roll are not drawn.
@Environment(EnvType.CLIENT)
public final class CarpetPlayerWrap {
    /**
     * Applied in laid and divided back out in deform.
     */
    private static final float SCALE = .9375F;
    private CarpetPlayerWrap() {}

    public static boolean active(DeathBodyRig.Pose pose) {
        return pose != null && pose.scene() != null
            && pose.scene().animation == DeathAnimationConfig.Animation.PILOT_CARPET_ROLL;
    }

    /**
     * Outside the GUI the root drops to floor height, measured from the player's y, and turns to
     * the scene facing.
     */
    static DeathScene.Root root(DeathScene scene) {
        return new DeathScene.Root(0F, scene.gui ? 0F : (float) (scene.floorY - scene.y), 0F, 0F, scene.sceneFacing, 0F);
    }

    public static void render(
        class_572<?> model, DeathBodyRig.Pose rigPose, class_4587 pose, class_4588 consumer,
        int light, int overlay, int color
    ) {
        DeathScene scene = rigPose.scene();
        // From .84 the front has stopped and the whole body is inside the roll.
        if (scene.progress() >= .84F) return;
        for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
            class_630 rendered = DeathBodyRig.part(model, part);
            if (!rigPose.original(part).visible()) continue;
            // Geometry is gathered from the part's initial values, so patch positions do not
            // depend on the pose the model holds now; the part is forced visible while it is
            // walked.
            class_5603 initial = rendered.method_41921();
            rendered.field_3665 = true;
            rendered.method_2851(initial.comp_2997(), initial.comp_2998(), initial.comp_2999());
            rendered.method_33425(0F, 0F, 0F);
            rendered.method_35745(new class_4587(), (transform, path, index, cube) -> {
                if (!PlayerSkinLayers.visibleChildPath(rendered, path)) return;
                for (class_630.class_593 polygon : cube.field_3649) {
                    // Only four-corner faces can be split on the u/v grid.
                    if (polygon.comp_3184().length != 4) continue;
                    Vector3f[] start = new Vector3f[4]; float[] su = new float[4], sv = new float[4];
                    for (int i = 0; i < 4; i++) {
                        class_630.class_618 vertex = polygon.comp_3184()[i];
                        start[i] = transform.method_23761().transformPosition(new Vector3f(vertex.method_74250(), vertex.method_74251(), vertex.method_74252()));
                        su[i] = vertex.comp_3187(); sv[i] = vertex.comp_3188();
                    }
                    // 8×12 = 96 patches per face; patch (iu, iv) spans u from iu/8 to (iu+1)/8 and
                    // v from iv/12 to (iv+1)/12, so (0,0) covers u 0..0.125 and v 0..0.083.
                    int uCount = 8, vCount = 12;
                    for (int iv = 0; iv < vCount; iv++) for (int iu = 0; iu < uCount; iu++) {
                        float[] u = {iu / 8F, (iu + 1) / 8F, (iu + 1) / 8F, iu / 8F};
                        float[] v = {iv / 12F, iv / 12F, (iv + 1) / 12F, (iv + 1) / 12F};
                        Vector3f[] p = new Vector3f[4]; float[] pu = new float[4], pv = new float[4];
                        boolean hidden = true;
                        for (int i = 0; i < 4; i++) {
                            // Bilinear blend of the face corners: u runs from corner 0 to 1 and
                            // from 3 to 2, and v runs between those two edges. The UVs below use
                            // the same weights.
                            Vector3f a = new Vector3f(start[0]).lerp(start[1], u[i]);
                            Vector3f b = new Vector3f(start[3]).lerp(start[2], u[i]);
                            Vector3f source = a.lerp(b, v[i]);
                            // A patch is skipped only when all four of its corners are covered.
                            hidden &= covered(scene, source);
                            p[i] = deform(scene, source);
                            pu[i] = (su[0] * (1F - u[i]) + su[1] * u[i]) * (1F - v[i])
                                + (su[3] * (1F - u[i]) + su[2] * u[i]) * v[i];
                            pv[i] = (sv[0] * (1F - u[i]) + sv[1] * u[i]) * (1F - v[i])
                                + (sv[3] * (1F - u[i]) + sv[2] * u[i]) * v[i];
                        }
                        if (hidden) continue;
                        Vector3f normal = new Vector3f(p[1]).sub(p[0]).cross(new Vector3f(p[2]).sub(p[0]));
                        // Patches squashed to a line or point have no usable normal and are
                        // dropped.
                        if (normal.lengthSquared() < 1.0E-14F) continue;
                        normal.normalize();
                        for (int i = 0; i < 4; i++) {
                            consumer.method_61032(pose.method_23760(), p[i]).method_39415(color)
                                .method_22913(pu[i], pv[i]).method_22922(overlay)
                                .method_60803(light).method_61959(pose.method_23760(), normal);
                        }
                    }
                }
            });
        }
    }

    private static Vector3f laid(DeathScene scene, Vector3f bone) {
        // lay eases from 0 to 1 over progress 0–.18; it rotates the body and shifts it by (−.85,
        // .32).
        float lay = AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), 0F, .18F));
        Vector3f base = new Vector3f(-bone.x * SCALE, (1.501F - bone.y) * SCALE, bone.z * SCALE);
        Quaternionf toRoller = new Quaternionf().slerp(
            new Quaternionf().rotationZ(-(float) Math.PI / 2F).rotateY((float) Math.PI / 2F), lay);
        return toRoller.transform(base).add(-.85F * lay, .32F * lay, 0F);
    }

    private static float front(DeathScene scene) {
        // Moves from −2 to 2 over progress .08–.84.
        return -2F + 4F * AnimationTimeline.smooth(AnimationTimeline.phase(scene.progress(), .08F, .84F));
    }

    private static boolean covered(DeathScene scene, Vector3f bone) {
        Vector3f p = laid(scene, bone);
        // How far the front has moved past this point; 0 for points still ahead of it.
        float roll = Math.max(0F, front(scene) - p.x);
        // Outer radius grows with the front, from .16 at −2 to .54 at 2; each unit rolled shrinks
        // it by .095, down to a floor of .16.
        float base = .16F + .095F * (front(scene) + 2F);
        float radius = Math.max(.16F, base - .095F * roll);
        // Angle on the spiral r = base·e^(−.095θ). With the front at 0, base is .35: rolled 1
        // gives r .255 and θ ≈ 3.33, so the point is hidden; rolled .3 gives r ≈ .32 and θ ≈ .89,
        // so it stays visible.
        double theta = -Math.log(radius / base) / .095F;
        return theta > Math.PI / 2D;
    }

    private static Vector3f deform(DeathScene scene, Vector3f bone) {
        Vector3f p = laid(scene, bone);
        float front = front(scene), roll = Math.max(0F, front - p.x);
        // flat rises from 0 to 1 as the front closes in from .16 away, and pulls the height 98.2%
        // of the way toward .07 so the skin layers lie almost together.
        float flat = AnimationTimeline.smooth(AnimationTimeline.phase(front - p.x, -.16F, 0F));
        float z = 0.07F + (p.y - 0.07F) * (1F - 0.982F * flat);
        if (roll > 0F) {
            float base = .16F + .095F * (front + 2F);
            float radius = Math.max(.16F, base - .095F * roll);
            float theta = (float) (-Math.log(radius / base) / .095F);
            // Direction normal to the spiral at θ; points are pushed along it by their thickness
            // so outer layers stay outside inner ones.
            float outwardAngle = (float) Math.atan2(.095F * Math.cos(theta) + Math.sin(theta), -.095F * Math.sin(theta) + Math.cos(theta));
            // Base thickness of .012 plus the clamped height above .07 keeps separate layers
            // apart.
            float thickness = 0.012F + Math.clamp(z - 0.07F, -0.004F, 0.012F);
            float px = front + radius * (float) Math.sin(theta) - thickness * (float) Math.sin(outwardAngle);
            // At roll 0, θ is 0, so px is close to front and py is close to .03125 plus the
            // thickness; rolled points meet the flat part without a large jump.
            float py = .03125F + base - radius * (float) Math.cos(theta) + thickness * (float) Math.cos(outwardAngle);
            p.set(px, py, p.z);
        } else p.y = z;
        // Undoes laid's scale and y flip but keeps the laid orientation, returning model units.
        return p.set(-p.x / SCALE, 1.501F - p.y / SCALE, p.z / SCALE);
    }
}
