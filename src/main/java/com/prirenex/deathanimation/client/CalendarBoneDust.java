/*
 * Turns the skeleton into cube grains at the end of a death scene, lets them fall onto a sampled
 * ground grid, then lets a gust blow them off before fading them out. The constructor builds every
 * grain and the height grid once. submit is called each frame: it first calls advance to bring the
 * fixed-step physics up to the scene's progress, then draws each released grain as a tinted cube
 * in the scene's local frame. Grain positions and velocities are the only state shared between the
 * two steps.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class CalendarBoneDust {
    // The skeleton breaks into small cubes that drop onto the ground beneath the
    // scene and are then blown away by a gust before fading out.
    private static final float START = 0.86F;
    /**
     * Progress at which the gust begins; its strength eases from 0 to full between this and .97.
     */
    private static final float WIND = 0.945F;
    /**
     * Fixed step in seconds, so the grain state depends only on progress and not on frame rate.
     */
    private static final float DT = 1F / 120F;
    private static final class_2960 WHITE =
        class_2960.method_60654("deathanimation:textures/entity/white_skin.png");
    /**
     * Corner indices for each face. Bit 0 selects +x, bit 1 selects +y and bit 2 selects +z when
     * vertices are emitted, so {0,4,6,2} is the −x face that matches the first normal.
     */
    private static final int[][] FACES = {
        {0,4,6,2}, {1,3,7,5}, {0,1,5,4},
        {2,6,7,3}, {0,2,3,1}, {4,5,7,6}
    };
    private static final float[][] NORMALS = {
        {-1,0,0}, {1,0,0}, {0,-1,0}, {0,1,0}, {0,0,-1}, {0,0,1}
    };

    private final List<Grain> grains = new ArrayList<>();
    /**
     * Ground heights relative to floorY on a 13×13 grid spaced half a block apart, covering −3..+3
     * around the scene in its local frame.
     */
    private final float[][] ground = new float[13][13];
    private final float duration;
    /**
     * Seconds already simulated past START; compared with each frame's target to step forward or
     * to rewind.
     */
    private float simulated;

    @Environment(EnvType.CLIENT)
    private static final class Grain {
        final Vector3f origin;
        final Vector3f position;
        final Vector3f velocity = new Vector3f();
        final float release;
        final float size;
        final float seed;
        final int color;
        /**
         * Simulated time of first ground contact, or −1 while still falling; the gust can only
         * pick a grain up after a delay from this time.
         */
        float landed = -1F;

        Grain(Vector3f origin, Random random) {
            this.origin = origin;
            this.position = new Vector3f(origin);
            // Release falls in [.86, .882), so grains drop off the skeleton in a short staggered
            // burst.
            this.release = START + random.nextFloat() * .022F;
            this.size = .032F + random.nextFloat() * .025F;
            this.seed = random.nextFloat() * 6.28F;
            int value = 205 + random.nextInt(45);
            // Grey of 205–249 with blue 12 lower; value−12 is at least 193, so no channel goes
            // negative. Alpha is added at draw time.
            this.color = (value << 16) | (value << 8) | (value - 12);
        }
    }

    CalendarBoneDust(DeathScene scene) {
        this.duration = AnimationTimeline.ticks(scene.animation) / 20F;
        // Seeded from the scene, so a given death always produces the same grains.
        Random random = new Random(scene.seed ^ 0xB0DED057L);
        box(random, 0F, 1.74F, 0F, .50F, .50F, .50F, true);   // skull shell
        box(random, 0F, 1.18F, 0F, .10F, .54F, .12F, false);  // spine
        box(random, 0F, 1.43F, 0F, .48F, .08F, .15F, false);  // clavicle
        for (int i = 0; i < 3; i++) {
            box(random, 0F, 1.05F + i * .12F, -.055F, .46F, .055F, .15F, false); // ribs
        }
        for (int side : new int[] { -1, 1 }) {
            box(random, side * .31F, 1.10F, 0F, .12F, .72F, .12F, false); // arms
            box(random, side * .12F, .38F, 0F, .12F, .75F, .12F, false);  // legs
        }
        // Sample points are turned by the scene facing so the grid lines up with the rotated frame
        // the grains are drawn in.
        Quaternionf flat = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        for (int x = 0; x < 13; x++) for (int z = 0; z < 13; z++) {
            Vector3f local = flat.transform(new Vector3f((x - 6) * .5F, 0F, (z - 6) * .5F));
            // The GUI has no level to sample, so the ground stays flat at 0 there.
            ground[x][z] = scene.gui ? 0F : (float) (BodyFragment.support(
                scene.level, new class_243(scene.x + local.x, scene.floorY, scene.z + local.z),
                3D, scene.floorY) - scene.floorY);
        }
    }

    /**
     * Fills an sx×sy×sz box centred on (cx,cy,cz) with grains about .07 apart, with at least one
     * per axis; hollow keeps only the outer shell. The .50 skull gives 7 per axis, so 7³−5³ = 218
     * grains.
     */
    private void box(Random random, float cx, float cy, float cz, float sx, float sy, float sz, boolean hollow) {
        int nx = Math.max(1, Math.round(sx / .07F));
        int ny = Math.max(1, Math.round(sy / .07F));
        int nz = Math.max(1, Math.round(sz / .07F));
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            if (hollow && x > 0 && x < nx - 1 && y > 0 && y < ny - 1 && z > 0 && z < nz - 1) continue;
            // The total is capped at 768; once the cap is reached, every later box adds nothing.
            if (grains.size() >= 768) return;
            grains.add(new Grain(new Vector3f(
                cx + ((x + .5F) / nx - .5F) * sx,
                cy + ((y + .5F) / ny - .5F) * sy,
                cz + ((z + .5F) / nz - .5F) * sz), random));
        }
    }

    private float floor(float x, float z) {
        // Nearest cell: x = 1.3 gives round(2.6)+6 = 9, the cell at +1.5. Points beyond ±3 clamp
        // to the edge cells.
        int ix = Math.clamp(Math.round(x * 2F) + 6, 0, 12);
        int iz = Math.clamp(Math.round(z * 2F) + 6, 0, 12);
        return ground[ix][iz];
    }

    private void advance(float progress) {
        float target = Math.max(0F, Math.min(1F, progress) - START) * duration;
        // Progress went back by more than a step, so every grain is reset to its origin and the
        // simulation reruns up to the target.
        if (target + DT < simulated) {
            simulated = 0F;
            for (Grain grain : grains) {
                grain.position.set(grain.origin);
                grain.velocity.zero();
                grain.landed = -1F;
            }
        }
        // Only whole steps are taken; a remainder smaller than DT waits for a later frame.
        while (simulated + DT <= target) {
            simulated += DT;
            // Progress is rebuilt for this step, so release and wind follow simulated time and not
            // the frame's progress.
            float p = START + simulated / duration;
            for (Grain grain : grains) {
                if (p < grain.release) continue;
                Vector3f pos = grain.position, vel = grain.velocity;
                float wind = AnimationTimeline.smooth(AnimationTimeline.phase(p, WIND, .97F));
                // Only grains that have been on the ground for more than .18 s are caught by the
                // gust.
                boolean flying = grain.landed >= 0F && simulated - grain.landed > .18F;
                if (flying) {
                    vel.x += (7.5F + (float) Math.sin(grain.seed) * 1.4F) * wind * DT;
                    vel.z += (1.3F + (float) Math.cos(grain.seed) * .8F) * wind * DT;
                }
                // At full gust the lift of 11.8±1.2 is greater than gravity's 9.8, so resting
                // grains rise and hop along.
                float bounce = flying
                    ? wind * (11.8F + 1.2F * (float) Math.sin(grain.seed + simulated * 5F))
                    : 0F;
                vel.y += (-9.8F + bounce) * DT;
                float previousX = pos.x, previousZ = pos.z;
                pos.add(vel.x * DT, vel.y * DT, vel.z * DT);
                float floor = floor(pos.x, pos.z) + grain.size * .5F;
                // A floor more than .12 above the grain counts as a wall: the horizontal move is
                // undone and slowed to 30%, and the floor is read again at the old position.
                if (floor > pos.y + .12F) {
                    pos.x = previousX; pos.z = previousZ;
                    vel.x *= .30F; vel.z *= .30F;
                    floor = floor(previousX, previousZ) + grain.size * .5F;
                }
                if (pos.y <= floor) {
                    pos.y = floor;
                    // Only the first contact is recorded, so later bounces do not restart the .18
                    // s delay.
                    if (grain.landed < 0F) grain.landed = simulated;
                    // The grain rebounds with 12% of its downward speed; upward speed is set to 0.
                    vel.y = Math.max(0F, -vel.y * .12F);
                    // Friction is light while the gust carries a grain and strong otherwise, so
                    // dropped grains settle.
                    float grip = flying && wind > 0F ? .985F : .80F;
                    vel.x *= grip;
                    vel.z *= grip;
                }
            }
        }
    }

    static void submit(
        DeathScene scene, class_4587 poses, class_11659 queue, class_243 camera
    ) {
        CalendarBoneDust dust = scene.calendarDust;
        if (dust == null || scene.progress() < START) return;
        float p = scene.progress();
        dust.advance(p);
        // The GUI uses full-bright light; in the world, light is sampled one block above the
        // floor.
        int light = scene.gui ? 0xF000F0 : class_761.method_23794(
            scene.level, class_2338.method_49637(scene.x, scene.floorY + 1D, scene.z));
        poses.method_22903();
        // In the world, the origin sits at floorY, which the ground grid heights are measured
        // from.
        poses.method_22904(scene.x - camera.field_1352, (scene.gui ? scene.y : scene.floorY) - camera.field_1351,
            scene.z - camera.field_1350);
        poses.method_22907(new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)));
        queue.method_73483(poses, class_12249.method_75998(WHITE), (pose, vertices) -> {
            for (Grain grain : dust.grains) {
                if (p < grain.release) continue;
                // All grains fade out over the last .028 of progress.
                float dissolve = 1F - AnimationTimeline.smooth(AnimationTimeline.phase(p, .972F, 1F));
                // Each grain fades in over .006 of progress after its release.
                float settled = AnimationTimeline.smooth(AnimationTimeline.phase(p, grain.release, grain.release + .006F));
                float alpha = dissolve * settled;
                // Alpha goes in the top byte above the packed RGB; on the white texture, this
                // colour alone sets how the grain looks.
                int color = (Math.round(255F * alpha) << 24) | grain.color;
                float size = grain.size * .5F;
                // Six faces of four corners give 24 vertices per grain; UVs run (0,0), (1,0),
                // (1,1), (0,1) around each face.
                for (int f = 0; f < FACES.length; f++) for (int v = 0; v < 4; v++) {
                    int corner = FACES[f][v];
                    vertices.method_56824(pose,
                        grain.position.x + ((corner & 1) == 0 ? -size : size),
                        grain.position.y + ((corner & 2) == 0 ? -size : size),
                        grain.position.z + ((corner & 4) == 0 ? -size : size))
                        .method_39415(color)
                        .method_22913(v == 0 || v == 3 ? 0F : 1F, v < 2 ? 0F : 1F)
                        .method_22922(class_4608.field_21444)
                        .method_60803(light)
                        .method_60831(pose, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
                }
            }
        });
        poses.method_22909();
    }
}
