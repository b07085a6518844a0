/*
 * Simulates and draws the shredding of a printed page. The page is drawn as a turning sheet whose
 * fed height shrinks, and 22 strips come out below as Verlet rope chains. advance() steps the
 * chains at a fixed rate up to the scene's progress, and it resimulates from zero when progress
 * moves back. geometry() then rebuilds quads from the node positions each frame. addArtwork()
 * clips the sheet and each strip segment against the page's printed patches, and submit() emits
 * them in two textured batches. The floor heights are sampled once, in the same frame as the
 * rendering rotation of sceneFacing + 180.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class PaperShredderMesh {
    /**
     * The simulation and timing constants. SEGMENT is the rest length between chain nodes (1.9 /
     * 32 = 0.059375). DT is the squared factor used to scale the wind forces per fixed
     * quarter-tick step.
     */
    private static final int STRIPS = 22;
    private static final int NODES = 33;
    private static final float SEGMENT = 1.9F / (NODES - 1);
    private static final float STEP = 0.25F;
    private static final float DT = 0.05F * STEP;
    private static final float WIDTH = 0.05836364F;
    private static final class_2960 WHITE = class_2960.method_60654("deathanimation:textures/entity/white_skin.png");

    private final PrintedPlayerPage print;
    private final Ribbon[] ribbons = new Ribbon[STRIPS];
    /**
     * Floor heights relative to scene.floorY, on half-block spacing from -2 to +2 blocks in each
     * local axis; index 4 is the shredder's centre.
     */
    private final float[][] ground = new float[9][9];
    private float simulated;

    PaperShredderMesh(DeathScene scene) {
        print = new PrintedPlayerPage(scene);
        reset();
        Quaternionf rotation = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing + 180.0F));
        // Sample the floor height on a 9x9 grid around the shredder
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                // In the GUI the grid stays at zero, so the strips settle on the scene's own floor
                // plane.
                if (!scene.gui) {
                    Vector3f offset = rotation.transform(new Vector3f((i - 4) * .5F, 0, (j - 4) * .5F));
                    double support = BodyFragment.support(scene.level, new class_243(scene.x + offset.x, scene.floorY, scene.z + offset.z), 2.0D, scene.floorY);
                    ground[i][j] = (float) (support - scene.floorY);
                }
            }
        }
    }

    private void reset() {
        simulated = 0;
        for (int i = 0; i < STRIPS; i++)
            ribbons[i] = new Ribbon(i);
    }

    /**
     * Runs whole 0.25-tick steps until one more would pass the target. For example, with simulated
     * 10.0 and target 10.6, steps run at 10.25 and 10.5 and then stop. Progress is capped at 0.98,
     * and a target more than one step behind rebuilds all ribbons so the result depends only on
     * progress.
     */
    void advance(DeathScene scene) {
        float target = Math.min(scene.progress(), .98F) * AnimationTimeline.ticks(scene.animation);
        if (target + STEP < simulated)
            reset();
        while (simulated + STEP <= target) {
            simulated += STEP;
            step(simulated / AnimationTimeline.ticks(scene.animation), simulated / 20.0F);
        }
    }

    private void step(float p, float time) {
        for (int lane = 0; lane < STRIPS; lane++) {
            Ribbon ribbon = ribbons[lane];
            // Each lane is delayed slightly, so the strips emerge staggered. A length of zero
            // means this strip has not reached the outlet yet.
            ribbon.length = PaperShredderStrip.outputLength(p - ribbon.delay);
            if (ribbon.length <= 0)
                continue;
            // Active nodes follow the emitted length. For example, 0.2 / 0.059375 = 3.37 gives
            // node 3, capped at the last index 32.
            int active = Math.min(NODES - 1, (int) (ribbon.length / SEGMENT));
            // The threshold equals FEED_END + TRANSIT, where the output length has reached the
            // full page height. After it the strip detaches from the outlet and all nodes join.
            ribbon.released = p - ribbon.delay >= .8041579F;
            if (ribbon.released)
                active = NODES - 1;
            // Newly emitted nodes start at the outlet
            for (int i = ribbon.active + 1; i <= active; i++) {
                // New nodes sit just below the outlet and start with a small downward and forward
                // velocity, because the previous position differs from the current one.
                ribbon.position[i].set(ribbon.x, PaperShredderStrip.OUTLET - .001F, .001F);
                ribbon.previous[i].set(ribbon.x, PaperShredderStrip.OUTLET + .004F, 0);
            }
            ribbon.active = active;
            // Verlet integration with damping, gravity and wind
            for (int i = 0; i <= active; i++) {
                Vector3f current = ribbon.position[i], old = ribbon.previous[i];
                // The velocity is implied by current minus previous and is damped by 1.3% per
                // step. It must be read before old is overwritten.
                float vx = (current.x - old.x) * .987F, vy = (current.y - old.y) * .987F, vz = (current.z - old.z) * .987F;
                old.set(current);
                // Wind scales with height above the floor over half a block. It is zero on the
                // ground and fades out entirely between progress 0.86 and 0.96.
                float airborne = class_3532.method_15363((current.y - floor(current.x, current.z)) / .5F, 0, 1);
                float wind = (1 - AnimationTimeline.smooth(AnimationTimeline.phase(p, .86F, .96F))) * airborne;
                current.add(vx + (float) Math.sin(time * 3.1F + ribbon.seed + i * .33F) * .75F * DT * DT * wind,
                        vy - 0.0015312501F,
                        vz + (.75F + .65F * (float) Math.sin(time * 2.2F + ribbon.seed + i * .44F)) * DT * DT * wind);
            }
            // Seven relaxation passes run in a fixed order: stretch constraints, a weak skip-one
            // bend constraint, the outlet anchor while attached, and collision last so no node
            // ends below the floor.
            for (int iteration = 0; iteration < 7; iteration++) {
                for (int i = 0; i < active; i++)
                    constrain(ribbon.position[i], ribbon.position[i + 1], SEGMENT, .5F);
                for (int i = 0; i < active - 1; i++)
                    constrain(ribbon.position[i], ribbon.position[i + 2], 0.11696875F, .035F);
                if (!ribbon.released)
                    anchor(ribbon);
                for (int i = 0; i <= active; i++)
                    collide(ribbon.position[i], ribbon.previous[i], lane);
            }
        }
    }

    /**
     * Moves both points along their separation by weight times the excess. With distance 0.08,
     * rest 0.059375 and weight 0.5, each moves about 0.0103, which closes the 0.0206 gap in full.
     * Coincident points are skipped to avoid dividing by zero.
     */
    private static void constrain(Vector3f first, Vector3f second, float rest, float weight) {
        float dx = second.x - first.x, dy = second.y - first.y, dz = second.z - first.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 1.0E-7F)
            return;
        float correction = (distance - rest) / distance * weight;
        first.add(dx * correction, dy * correction, dz * correction);
        second.add(-dx * correction, -dy * correction, -dz * correction);
    }

    /**
     * The highest active node is the one nearest the outlet. It is held at the partial distance
     * still owed, length minus active × SEGMENT, from the outlet point, in its current direction,
     * or straight down when it lies exactly on the outlet.
     */
    private static void anchor(Ribbon ribbon) {
        Vector3f tail = ribbon.position[ribbon.active];
        float rest = Math.max(0, ribbon.length - ribbon.active * SEGMENT);
        float dx = tail.x - ribbon.x, dy = tail.y - PaperShredderStrip.OUTLET, dz = tail.z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0E-6F) {
            tail.set(ribbon.x, PaperShredderStrip.OUTLET - rest, 0);
        } else {
            tail.set(ribbon.x + dx * rest / length,
                    PaperShredderStrip.OUTLET + dy * rest / length,
                    dz * rest / length);
        }
    }

    private float floor(float x, float z) {
        // Rounds local coordinates to the nearest half-block cell and clamps into the grid. For
        // example, x = 0.3 gives round(0.6) + 4 = 5, the +0.5 sample.
        int ix = class_3532.method_15340(Math.round(x * 2.0F) + 4, 0, 8);
        int iz = class_3532.method_15340(Math.round(z * 2.0F) + 4, 0, 8);
        return ground[ix][iz];
    }

    private void collide(Vector3f point, Vector3f old, int lane) {
        // Each lane gets a slightly higher floor, so the settled strips stack rather than overlap.
        float floor = floor(point.x, point.z) + .01F + lane * .0006F;
        if (point.y < floor) {
            float dx = point.x - old.x, dz = point.z - old.z;
            point.y = floor;
            // On contact the vertical velocity is cancelled and 48% of the horizontal velocity is
            // kept, which acts as ground friction.
            old.set(point.x - dx * .48F, point.y, point.z - dz * .48F);
        }
        // Keep strips out of the machine body
        if (point.y < PaperShredderStrip.OUTLET && Math.abs(point.x) < .84F && point.z < -.31F && point.z > -.46F)
            point.z = -.31F;
        // The side walls push points back to x = ±0.72. Both box tests apply only below the outlet
        // height.
        if (point.y < PaperShredderStrip.OUTLET && Math.abs(point.z) < .42F && Math.abs(point.x) > .72F && Math.abs(point.x) < .89F)
            point.x = Math.copySign(.72F, point.x);
    }

    static void submit(DeathScene scene, class_4587 poses, class_11659 collector, class_243 relativeTo) {
        // Does nothing unless this scene uses the shredder animation and spawn has created its
        // state.
        if (scene.animation != DeathAnimationConfig.Animation.FULL_1331_PAPER_SHREDDER_STRIP || scene.paperShredder == null)
            return;
        PaperShredderMesh mesh = scene.paperShredder.mesh;
        // The simulation is advanced here as well as in animate, so the geometry matches the
        // progress of the current frame.
        mesh.print.refresh(scene);
        mesh.advance(scene);
        float p = scene.progress();
        float alpha = PaperShredderStrip.paperAlpha(p);
        if (alpha < .001F)
            return;
        List<Quad> quads = mesh.geometry(p);
        // The GUI uses a fixed light value; in the world, light is sampled one block above the
        // floor at the scene position.
        int light = scene.gui ? 15728880 : class_761.method_23794(scene.level, class_2338.method_49637(scene.x, scene.floorY + 1, scene.z));
        poses.method_22903();
        poses.method_22904(scene.x - relativeTo.field_1352, (scene.gui ? scene.y : scene.floorY) - relativeTo.field_1351, scene.z - relativeTo.field_1350);
        poses.method_22907(new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing + 180.0F)));
        // Quads of material 0 are the paper itself and are emitted twice, once per side. The other
        // materials are printed art and are drawn front-facing only, with a second texture.
        collector.method_73483(poses, class_12249.method_76000(WHITE), (pose, vertices) -> {
            for (Quad quad : quads)
                if (quad.material == 0) {
                    emit(quad, pose, vertices, light, alpha, false);
                    emit(quad, pose, vertices, light, alpha, true);
                }
        });
        class_2960 skin = scene.avatar.method_52814().comp_1626().comp_3627();
        collector.method_73483(poses, class_12249.method_76000(skin), (pose, vertices) -> {
            for (Quad quad : quads)
                if (quad.material != 0)
                    emit(quad, pose, vertices, light, alpha, false);
        });
        poses.method_22909();
    }

    private List<Quad> geometry(float p) {
        ArrayList<Quad> quads = new ArrayList<>();
        // The part of the page not yet fed spans y from 0 to top. The sheet is rotated by turn(p)
        // × π about its mid-height 0.95, centred at pageCenterY.
        float top = 1.9F - PaperShredderStrip.consumed(p);
        if (top > .0001F) {
            float angle = (float) Math.PI * PaperShredderStrip.turn(p), cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            float cy = PaperShredderStrip.pageCenterY(p);
            Surface sheet = (x, y) -> new Vector3f(x * cos - (y - .95F) * sin, cy + x * sin + (y - .95F) * cos, 0);
            addArtwork(quads, -.675F, 0, .675F, top, sheet);
        }
        for (Ribbon ribbon : ribbons) {
            if (ribbon.active < 0)
                continue;
            // Segment k runs from node k to node k + 1. The last one, index active, runs from the
            // tail node to the outlet and ends at the emitted length; once the strip is released
            // it has no outlet end and is dropped.
            for (int segment = 0; segment <= ribbon.active; segment++) {
                if (segment == ribbon.active && ribbon.released)
                    break;
                float s0 = segment * SEGMENT, s1 = segment == ribbon.active ? ribbon.length : (segment + 1) * SEGMENT;
                if (s1 - s0 < .00001F)
                    continue;
                Vector3f startPoint = ribbon.position[segment];
                Vector3f endPoint = segment == ribbon.active ? new Vector3f(ribbon.x, PaperShredderStrip.OUTLET, 0) : ribbon.position[segment + 1];
                Vector3f widthA = widthAt(ribbon, segment), widthB = widthAt(ribbon, segment + 1);
                float start = s0, end = s1;
                Surface strip = (x, y) -> {
                    // Page height maps to arc length as 1.9 - y, so the top of the page, fed
                    // first, is the strip's leading end at node 0.
                    float t = class_3532.method_15363((1.9F - y - start) / (end - start), 0, 1);
                    // The point's offset across the strip follows the width vector. It is negated
                    // because the strip's world x is the mirror of its page column.
                    Vector3f point = new Vector3f(startPoint).lerp(endPoint, t).fma(-(x - ribbon.sourceX), new Vector3f(widthA).lerp(widthB, t));
                    // Strip points never sink below the floor plus a small per-lane lift.
                    point.y = Math.max(point.y, floor(point.x, point.z) + .008F + ribbon.delay * 2.0F);
                    return point;
                };
                addArtwork(quads, ribbon.sourceX - WIDTH * .5F, 1.9F - s1, ribbon.sourceX + WIDTH * .5F, 1.9F - s0, strip);
            }
        }
        return quads;
    }

    /**
     * Gives a width direction at a node that is perpendicular to the local tangent. It starts from
     * a gently curled x axis and removes the tangent component, falling back to z when the two
     * nearly align. Positions past the tail get the plain x axis.
     */
    private static Vector3f widthAt(Ribbon ribbon, int node) {
        if (node > ribbon.active)
            return new Vector3f(1, 0, 0);
        Vector3f previous = ribbon.position[Math.max(0, node - 1)];
        Vector3f next = node < ribbon.active ? ribbon.position[node + 1] : ribbon.released ? ribbon.position[node] : new Vector3f(ribbon.x, PaperShredderStrip.OUTLET, 0);
        Vector3f tangent = new Vector3f(previous).sub(next);
        if (tangent.lengthSquared() < 1.0E-8F)
            tangent.set(0, -1, 0);
        else
            tangent.normalize();
        float curl = .32F * (float) Math.sin(node * .43F + ribbon.seed);
        Vector3f width = new Vector3f((float) Math.cos(curl), 0, (float) Math.sin(curl));
        width.fma(-width.dot(tangent), tangent);
        if (width.lengthSquared() < .001F)
            width.set(0, 0, 1).fma(-tangent.z, tangent);
        return width.normalize();
    }

    /**
     * Clips the rectangle against each printed patch and maps the overlap to texture coordinates
     * in proportion. For example, x0 = 0 on a patch spanning -0.5 to 0.5 with u from 0 to 1 gives
     * u 0.5. v runs from the patch's top downward.
     */
    private void addArtwork(List<Quad> quads, float left, float bottom, float right, float top, Surface surface) {
        for (PrintedPlayerPage.Patch patch : print.patches) {
            float x0 = Math.max(left, patch.left()), y0 = Math.max(bottom, patch.bottom());
            float x1 = Math.min(right, patch.right()), y1 = Math.min(top, patch.top());
            if (x1 <= x0 || y1 <= y0)
                continue;
            float u0 = class_3532.method_16439((x0 - patch.left()) / (patch.right() - patch.left()), patch.u0(), patch.u1());
            float u1 = class_3532.method_16439((x1 - patch.left()) / (patch.right() - patch.left()), patch.u0(), patch.u1());
            float v0 = class_3532.method_16439((patch.top() - y0) / (patch.top() - patch.bottom()), patch.v0(), patch.v1());
            float v1 = class_3532.method_16439((patch.top() - y1) / (patch.top() - patch.bottom()), patch.v0(), patch.v1());
            quads.add(new Quad(new Vector3f[]{surface.point(x0, y0), surface.point(x1, y0), surface.point(x1, y1), surface.point(x0, y1)},
                    new float[]{u0, u1, u1, u0}, new float[]{v0, v0, v1, v1}, patch.material()));
        }
    }

    private static void emit(Quad quad, class_4587.class_4665 pose, class_4588 consumer, int light, float alpha, boolean back) {
        Vector3f[] points = quad.position;
        // The face normal comes from the two edges at corner 0, and degenerate quads are skipped.
        // The back face reverses the vertex order and negates the normal so both sides face the
        // viewer.
        Vector3f normal = new Vector3f(points[1]).sub(points[0]).cross(new Vector3f(points[3]).sub(points[0]));
        if (normal.lengthSquared() < 1.0E-12F)
            return;
        normal.normalize();
        if (back)
            normal.negate();
        int rgb = quad.material == 0 ? (back ? 0xE6E5DF : 0xFFFDF7) : 0xFFFFFF;
        int color = Math.round(alpha * 255.0F) << 24 | rgb;
        // Each quad is pushed slightly along its normal, further for higher materials, so the
        // print sits above the paper and the two paper sides do not coincide.
        float separation = .0004F + quad.material * .0003F;
        for (int i = 0; i < 4; i++) {
            int index = back ? 3 - i : i;
            consumer.method_61032(pose, new Vector3f(points[index]).fma(separation, normal)).method_39415(color)
                    .method_22913(quad.u[index], quad.v[index]).method_22922(class_4608.field_21444)
                    .method_60803(light).method_61959(pose, normal);
        }
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Surface {
        Vector3f point(float x, float y);
    }

    @Environment(EnvType.CLIENT)
    private record Quad(Vector3f[] position, float[] u, float[] v, int material) {}

    @Environment(EnvType.CLIENT)
    private static final class Ribbon {
        final Vector3f[] position = new Vector3f[NODES], previous = new Vector3f[NODES];
        final float sourceX;
        final float x;
        final float delay;
        final float seed;
        int active = -1;
        float length;
        boolean released;

        Ribbon(int lane) {
            // Lane centres divide the 1.35-wide page evenly. Lane 0 is at -0.675 + 0.5 × 1.35 / 22
            // ≈ -0.644.
            sourceX = -.675F + (lane + .5F) * 1.35F / STRIPS;
            // The sheet is turned half a revolution before feeding, so each column exits at the
            // mirrored x.
            x = -sourceX;
            delay = lane * .0003F;
            seed = lane * 1.719F;
            for (int i = 0; i < NODES; i++) {
                position[i] = new Vector3f(x, PaperShredderStrip.OUTLET, 0);
                previous[i] = new Vector3f(position[i]);
            }
        }
    }
}
