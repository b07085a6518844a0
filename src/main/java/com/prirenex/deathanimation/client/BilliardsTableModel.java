/*
 * Builds and draws a procedural pool table whose balls and cue move for the bank-shot death
 * animation. The table is built once, when the class loads, from boxes, lofted outlines, tubes and
 * rings. They become a list of quads, and each quad carries a material index that picks a cell of
 * a texture atlas when it is emitted. The ball sphere is likewise precomputed once as unit-normal
 * quads. Each frame, submit reads the scene progress, gets the cue mesh and ball list from
 * BankShot, and submits table, cue, balls and shadow/highlight overlays under one table-local
 * transform in which the felt top is at y 0.95.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class BilliardsTableModel {
    /**
     * Height of the playing surface; the felt slab is centred at 0.915 with height 0.07, so its
     * top lands here, and cushions are lofted up from it.
     */
    static final float TOP = 0.95f;
    static final float HALF_LENGTH = 1.8f;
    static final float HALF_WIDTH = 0.9f;
    /**
     * Also used as the felt cut-out radius and the leather ring's inner radius, so the hole in the
     * felt and the pocket rim line up.
     */
    static final float POCKET_RADIUS = 0.18f;
    static final float BALL_RADIUS = 0.075f;
    /**
     * Pocket centres as {x, z}: four corner pockets at x ±1.82 just outside the felt's ±1.8 by
     * ±0.9 area, and two middle pockets at x 0, z ±1.
     */
    static final float[][] POCKETS = {
            {-1.82f, -0.92f}, {0f, -1f}, {1.82f, -0.92f},
            {-1.82f, 0.92f}, {0f, 1f}, {1.82f, 0.92f}
    };

    private static final class_2960 MATERIALS =
            class_2960.method_60654("deathanimation:textures/entity/billiards/table_materials.png");
    private static final class_2960 BALLS =
            class_2960.method_60654("deathanimation:textures/entity/billiards/balls.png");
    private static final class_2960 WHITE = class_2960.method_60654("deathanimation:textures/entity/white_skin.png");
    /**
     * Atlas cell indices used by Mesh.emit; an index selects column index % 4 and row index / 4 of
     * 64px cells.
     */
    private static final int WOOD = 0, TRIM = 1, FELT = 2, CUSHION = 3, LEATHER = 4,
            BRASS = 5, IVORY = 6, NET = 7, METAL = 8, BLACK = 9;
    /**
     * Built once and shared by every frame; table() depends on POCKETS and the size constants
     * declared above it.
     */
    private static final Mesh TABLE = table();
    private static final List<SphereQuad> SPHERE = sphereMesh();

    private BilliardsTableModel() {}

    /**
     * Draws nothing unless the scene runs the bank-shot animation and progress is still below 1.
     * Table, cue and balls share the balls atlas and materials atlas through two texture layers,
     * and the shadow/highlight pass uses the plain white texture so its vertex colours alone set
     * the tint.
     */
    static void submit(DeathScene scene, class_4587 poses, class_11659 collector, class_243 relativeTo) {
        if (scene.animation != DeathAnimationConfig.Animation.BATCH01_BANK_SHOT || scene.progress() >= 1F) return;
        float p = scene.progress();
        // GUI scenes use a fixed light value; world scenes sample light one block above the floor
        // at the scene position.
        int light = scene.gui ? 15728880
                : class_761.method_23794(scene.level, class_2338.method_49637(scene.x, scene.floorY + 1.0, scene.z));
        poses.method_22903();
        // GUI scenes anchor at scene.y, world scenes at floorY, so the table legs stand on the
        // floor in the world.
        poses.method_22904(scene.x - relativeTo.field_1352, (scene.gui ? scene.y : scene.floorY) - relativeTo.field_1351, scene.z - relativeTo.field_1350);
        poses.method_22907(new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)));
        collector.method_73483(poses, class_12249.method_75994(MATERIALS), (pose, vertices) -> TABLE.emit(pose, vertices, light));
        // A null cue mesh skips the cue batch for that progress value.
        Mesh cue = BankShot.cueMesh(p);
        if (cue != null) collector.method_73483(poses, class_12249.method_75994(MATERIALS), (pose, vertices) -> cue.emit(pose, vertices, light));
        // The list is computed once and read by both the ball pass and the overlay pass, so
        // shadows and highlights match the drawn balls.
        List<Ball> balls = BankShot.balls(p);
        collector.method_73483(poses, class_12249.method_75994(BALLS), (pose, vertices) -> {
            for (Ball ball : balls) emitBall(pose, vertices, ball, light);
        });
        collector.method_73483(poses, class_12249.method_76000(WHITE), (pose, vertices) -> {
            for (Ball ball : balls) gleam(pose, vertices, ball, light);
        });
        poses.method_22909();
    }

    /**
     * The side rails are built first, then the end rails, rail diamonds, pocket fittings, the
     * apron slab, the legs with braces and stretchers, and two metal plates.
     */
    private static Mesh table() {
        Mesh m = new Mesh();
        felt(m);
        for (int side : new int[] {-1, 1}) {
            // Each long side is split into two spans that leave a 0.4 gap around the middle
            // pocket; the span {-1.61, -0.2} gives a centre of -0.905 and a length of 1.41.
            for (float[] span : new float[][] {{-1.61f, -0.2f}, {0.2f, 1.61f}}) {
                float center = (span[0] + span[1]) * 0.5f;
                float length = span[1] - span[0];
                m.bevelBox(center, 1.055f, side * 1.065f, length, 0.15f, 0.25f, 0.025f, WOOD);
                m.box(center, 1.137f, side * 1.100f, length - 0.035f, 0.012f, 0.025f, TRIM);
                m.box(center, 0.720f, side * 1.060f, length, 0.450f, 0.190f, WOOD);
                m.box(center, 0.530f, side * 1.065f, length, 0.025f, 0.200f, BRASS);
                m.box(center, 0.620f, side * 1.165f, length - 0.090f, 0.120f, 0.013f, TRIM);
                // Cushion nose sits at z ±0.9, the felt edge, with its back at ±0.98.
                m.cushion(span[0], span[1], side, false);
            }
        }
        for (int side : new int[] {-1, 1}) {
            m.bevelBox(side * 1.965f, 1.055f, 0f, 0.250f, 0.150f, 1.460f, 0.025f, WOOD);
            m.box(side * 2.000f, 1.137f, 0f, 0.025f, 0.012f, 1.430f, TRIM);
            m.box(side * 1.960f, 0.720f, 0f, 0.190f, 0.450f, 1.460f, WOOD);
            m.box(side * 1.965f, 0.530f, 0f, 0.200f, 0.025f, 1.460f, BRASS);
            m.box(side * 2.065f, 0.620f, 0f, 0.013f, 0.120f, 1.350f, TRIM);
            // End-rail cushion spans z -0.73 to 0.73, stopping short of the corner pockets at z
            // ±0.92.
            m.cushion(-0.73f, 0.73f, side, true);
        }
        // Six inlay diamonds on each side rail and three on each end rail, placed as flat quads
        // just below the rail top.
        for (int side : new int[] {-1, 1}) {
            for (float x : new float[] {-1.35f, -0.90f, -0.45f, 0.45f, 0.90f, 1.35f})
                m.diamond(x, 1.132f, side * 1.055f, 0.024f, 0.039f, IVORY);
            for (float z : new float[] {-0.45f, 0f, 0.45f})
                m.diamond(side * 1.955f, 1.132f, z, 0.039f, 0.024f, IVORY);
        }
        // Each pocket is a leather rim ring with a trim ring below it, a leather funnel narrowing
        // from 0.18 to 0.145, a net tube narrowing to 0.115, and a black disk closing the bottom
        // at y 0.278.
        for (float[] pocket : POCKETS) {
            m.ring(pocket[0], pocket[1], 0.97499996f, 1.025f, POCKET_RADIUS, 0.245f, LEATHER);
            m.ring(pocket[0], pocket[1], 0.956f, 0.971f, 0.243f, 0.26200002f, TRIM);
            // Passing true makes the funnel faces point inward, so they are the ones seen when
            // looking down into the hole.
            m.tube(pocket[0], pocket[1], 0.430f, 0.976f, 0.145f, POCKET_RADIUS, LEATHER, true);
            m.tube(pocket[0], pocket[1], 0.280f, 0.430f, 0.115f, 0.145f, NET, true);
            m.disk(pocket[0], 0.278f, pocket[1], 0.115f, BLACK);
        }
        m.bevelBox(0f, 0.800f, 0f, 3.210f, 0.150f, 1.530f, 0.040f, WOOD);
        for (float x : new float[] {-1.43f, 1.43f}) {
            for (float z : new float[] {-0.59f, 0.59f}) {
                m.taperedLeg(x, z, 0.055f, 0.790f, 0.120f, 0.180f, WOOD);
                m.bevelBox(x, 0.750f, z, 0.390f, 0.130f, 0.390f, 0.035f, TRIM);
                m.bevelBox(x, 0.070f, z, 0.320f, 0.140f, 0.320f, 0.035f, BLACK);
                // A brace on each side of each leg; the two windings are mirror images so that
                // each brace's normal faces away from the leg.
                for (int side : new int[] {-1, 1}) {
                    Vector3f a = new Vector3f(x - 0.075f, 0.230f, z + side * 0.125f);
                    Vector3f b = new Vector3f(x + 0.075f, 0.230f, z + side * 0.125f);
                    Vector3f c = new Vector3f(x + 0.075f, 0.610f, z + side * 0.155f);
                    Vector3f d = new Vector3f(x - 0.075f, 0.610f, z + side * 0.155f);
                    if (side > 0) m.face(a, b, c, d, TRIM);
                    else m.face(b, a, d, c, TRIM);
                }
            }
        }
        m.box(0f, 0.260f, -0.59f, 2.860f, 0.100f, 0.110f, WOOD);
        m.box(0f, 0.260f, 0.59f, 2.860f, 0.100f, 0.110f, WOOD);
        m.box(0f, 0.260f, 0f, 0.120f, 0.100f, 1.180f, WOOD);
        for (int side : new int[] {-1, 1})
            m.bevelBox(0.90f, 0.640f, side * 1.185f, 0.290f, 0.120f, 0.035f, 0.008f, METAL);
        return m;
    }

    /**
     * Tiles the felt as 120 strips along z, each 1.8 / 120 = 0.015 deep. Each strip is the full
     * length minus the chord of every pocket circle it overlaps, so the surface gets round holes
     * without needing curved geometry.
     */
    private static void felt(Mesh m) {
        int rows = 120;
        for (int row = 0; row < rows; row++) {
            float z0 = -HALF_WIDTH + HALF_WIDTH * 2f * row / rows;
            float z1 = -HALF_WIDTH + HALF_WIDTH * 2f * (row + 1) / rows;
            List<float[]> spans = new ArrayList<>();
            spans.add(new float[] {-HALF_LENGTH, HALF_LENGTH});
            // Cut each felt strip around the pocket holes it crosses.
            for (float[] pocket : POCKETS) {
                // Gap between the pocket centre and the strip's z range, or 0 when the strip
                // straddles the centre. For pocket {0, -1} and the first strip (z -0.9 to -0.885),
                // dz = 0.1.
                float dz = Math.max(z0 - pocket[1], Math.max(pocket[1] - z1, 0f));
                if (dz >= POCKET_RADIUS) continue;
                // Half-chord of the pocket circle at that gap: sqrt(0.18² - 0.1²) ≈ 0.150, so x
                // -0.150 to 0.150 is cut from that strip.
                float dx = (float) Math.sqrt(POCKET_RADIUS * POCKET_RADIUS - dz * dz);
                List<float[]> cut = new ArrayList<>();
                for (float[] span : spans) {
                    // Spans clear of the chord are kept whole; overlapping ones keep only the
                    // parts left and right of it, and either part is dropped if the chord reaches
                    // the span end.
                    if (pocket[0] + dx <= span[0] || pocket[0] - dx >= span[1]) {
                        cut.add(span);
                        continue;
                    }
                    if (pocket[0] - dx > span[0]) cut.add(new float[] {span[0], pocket[0] - dx});
                    if (pocket[0] + dx < span[1]) cut.add(new float[] {pocket[0] + dx, span[1]});
                }
                spans = cut;
            }
            for (float[] span : spans)
                m.box((span[0] + span[1]) * 0.5f, 0.91499996f, (z0 + z1) * 0.5f,
                        span[1] - span[0], 0.070f, z1 - z0, FELT);
        }
    }

    /**
     * Accumulates quads in table-local coordinates; the builder methods only append, and emit
     * replays the list to a vertex consumer.
     */
    @Environment(EnvType.CLIENT)
    static final class Mesh {
        private final List<Quad> quads = new ArrayList<>();

        /**
         * The normal comes from (b - a) × (c - a), so corner order sets which way the quad faces.
         * Quads with near-zero area are dropped, which also removes degenerate side walls.
         */
        private void face(Vector3f a, Vector3f b, Vector3f c, Vector3f d, int material) {
            Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
            if (normal.lengthSquared() < 1e-12f) return;
            quads.add(new Quad(a, b, c, d, normal.normalize(), material));
        }

        void box(float x, float y, float z, float w, float h, float d, int material) {
            loft(new float[][] {
                    {x - w / 2, z - d / 2}, {x + w / 2, z - d / 2},
                    {x + w / 2, z + d / 2}, {x - w / 2, z + d / 2}
            }, y - h / 2, new float[] {y + h / 2, y + h / 2, y + h / 2, y + h / 2}, material);
        }

        /**
         * Extrudes an x/z polygon from a flat bottom to a per-vertex top height, giving side walls
         * plus top and bottom fans. Sloped tops such as cushion noses come from unequal heights.
         */
        void loft(float[][] polygon, float bottom, float[] heights, int material) {
            int n = polygon.length;
            // Shoelace sum, twice the signed area. A negative value means the opposite winding, so
            // the outline and its heights are reversed together; mirrored inputs such as the
            // z-negated cushion then still get outward normals.
            float area = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                area += polygon[i][0] * polygon[j][1] - polygon[j][0] * polygon[i][1];
            }
            if (area < 0) {
                float[][] reversed = new float[n][];
                float[] reversedHeights = new float[n];
                for (int i = 0; i < n; i++) {
                    reversed[i] = polygon[n - 1 - i];
                    reversedHeights[i] = heights[n - 1 - i];
                }
                polygon = reversed;
                heights = reversedHeights;
            }
            Vector3f[] low = new Vector3f[n];
            Vector3f[] high = new Vector3f[n];
            for (int i = 0; i < n; i++) {
                low[i] = new Vector3f(polygon[i][0], bottom, polygon[i][1]);
                high[i] = new Vector3f(polygon[i][0], heights[i], polygon[i][1]);
            }
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                face(low[i], high[i], high[j], low[j], material);
            }
            // Fan caps built from quads whose last corner repeats, so each acts as a triangle. The
            // top and bottom use opposite orders so that their normals face up and down.
            for (int i = 1; i < n - 1; i++) {
                face(high[0], high[i + 1], high[i], high[i], material);
                face(low[0], low[i], low[i + 1], low[i + 1], material);
            }
        }

        /**
         * An octagonal box whose vertical corner edges are cut at 45°. The cut is capped at 45% of
         * the smaller half-extent; the metal plate's 0.008 bevel on a 0.035 depth becomes
         * min(0.008, 0.0175 × 0.45) = 0.007875.
         */
        void bevelBox(float x, float y, float z, float w, float h, float d, float bevel, int material) {
            float a = w / 2, b = d / 2;
            float c = Math.min(bevel, Math.min(a, b) * 0.45f);
            float[][] outline = {
                    {x - a + c, z - b}, {x + a - c, z - b}, {x + a, z - b + c},
                    {x + a, z + b - c}, {x + a - c, z + b}, {x - a + c, z + b},
                    {x - a, z + b - c}, {x - a, z - b + c}
            };
            float[] heights = new float[8];
            Arrays.fill(heights, y + h / 2);
            loft(outline, y - h / 2, heights, material);
        }

        /**
         * Eight-sided frustum without caps; ends are expected to be covered by the blocks placed
         * over it.
         */
        void taperedLeg(float x, float z, float bottom, float top, float lowRadius, float highRadius, int material) {
            Vector3f[] low = new Vector3f[8];
            Vector3f[] high = new Vector3f[8];
            for (int i = 0; i < 8; i++) {
                // The π/8 offset puts flat faces, not corners, toward the ±x and ±z axes.
                double angle = Math.PI / 8 + i * Math.PI / 4;
                low[i] = new Vector3f(x + (float) Math.cos(angle) * lowRadius, bottom, z + (float) Math.sin(angle) * lowRadius);
                high[i] = new Vector3f(x + (float) Math.cos(angle) * highRadius, top, z + (float) Math.sin(angle) * highRadius);
            }
            for (int i = 0; i < 8; i++) {
                int j = (i + 1) % 8;
                face(low[i], high[i], high[j], low[j], material);
            }
        }

        /**
         * Builds the outline in (along-rail, distance-from-centre) terms, with the nose inset
         * 0.055 at both ends. Side rails then negate z for side -1, and end rails swap the axes so
         * that the rail runs along z at x = side × distance.
         */
        void cushion(float start, float end, int side, boolean endRail) {
            float back = endRail ? 1.880f : 0.980f;
            float nose = endRail ? 1.800f : 0.900f;
            float[][] polygon = {
                    {start, back}, {end, back}, {end - 0.055f, nose}, {start + 0.055f, nose}
            };
            for (float[] v : polygon) {
                if (endRail) {
                    float along = v[0];
                    v[0] = side * v[1];
                    v[1] = along;
                } else {
                    v[1] *= side;
                }
            }
            loft(polygon, TOP, new float[] {1.060f, 1.060f, 1.025f, 1.025f}, CUSHION);
        }

        /**
         * Flat rhombus with half-widths rx along x and rz along z; its corner order gives an
         * upward normal.
         */
        void diamond(float x, float y, float z, float rx, float rz, int material) {
            face(new Vector3f(x - rx, y, z), new Vector3f(x, y, z + rz),
                    new Vector3f(x + rx, y, z), new Vector3f(x, y, z - rz), material);
        }

        /**
         * 24-segment fan of triangles as quads with a repeated corner, wound so that the normal
         * faces up.
         */
        void disk(float x, float y, float z, float r, int material) {
            for (int i = 0; i < 24; i++) {
                double a = Math.PI * i / 12, b = Math.PI * (i + 1) / 12;
                Vector3f center = new Vector3f(x, y, z);
                Vector3f p = new Vector3f(x + r * (float) Math.cos(a), y, z + r * (float) Math.sin(a));
                Vector3f q = new Vector3f(x + r * (float) Math.cos(b), y, z + r * (float) Math.sin(b));
                face(center, q, p, p, material);
            }
        }

        /**
         * 24-segment open frustum between radius lower at bottom and upper at top; inside reverses
         * the corner order so that normals face the axis.
         */
        void tube(float x, float z, float bottom, float top, float lower, float upper, int material, boolean inside) {
            for (int i = 0; i < 24; i++) {
                double a = Math.PI * i / 12, b = Math.PI * (i + 1) / 12;
                Vector3f p = new Vector3f(x + upper * (float) Math.cos(a), top, z + upper * (float) Math.sin(a));
                Vector3f q = new Vector3f(x + upper * (float) Math.cos(b), top, z + upper * (float) Math.sin(b));
                Vector3f r = new Vector3f(x + lower * (float) Math.cos(b), bottom, z + lower * (float) Math.sin(b));
                Vector3f s = new Vector3f(x + lower * (float) Math.cos(a), bottom, z + lower * (float) Math.sin(a));
                if (inside) face(p, s, r, q, material);
                else face(p, q, r, s, material);
            }
        }

        /**
         * Thick annulus: an inward-facing inner wall, an outward-facing outer wall and a flat top,
         * with no bottom face.
         */
        void ring(float x, float z, float bottom, float top, float inner, float outer, int material) {
            tube(x, z, bottom, top, inner, inner, material, true);
            tube(x, z, bottom, top, outer, outer, material, false);
            for (int i = 0; i < 24; i++) {
                double a = Math.PI * i / 12, b = Math.PI * (i + 1) / 12;
                face(new Vector3f(x + outer * (float) Math.cos(a), top, z + outer * (float) Math.sin(a)),
                        new Vector3f(x + inner * (float) Math.cos(a), top, z + inner * (float) Math.sin(a)),
                        new Vector3f(x + inner * (float) Math.cos(b), top, z + inner * (float) Math.sin(b)),
                        new Vector3f(x + outer * (float) Math.cos(b), top, z + outer * (float) Math.sin(b)), material);
            }
        }

        /**
         * Builds a 12-sided frustum along +Y at the origin, then rotates +Y onto from→to and
         * translates to from. The tip radius sits at from and the butt radius at to.
         */
        void rod(Vector3f from, Vector3f to, float tipRadius, float buttRadius, int material) {
            Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), new Vector3f(to).sub(from).normalize());
            float length = from.distance(to);
            for (int i = 0; i < 12; i++) {
                float a = i * (float) Math.PI / 6, b = (i + 1) * (float) Math.PI / 6;
                Vector3f p = rotation.transform(new Vector3f(tipRadius * (float) Math.cos(a), 0,
                        tipRadius * (float) Math.sin(a))).add(from);
                Vector3f q = rotation.transform(new Vector3f(tipRadius * (float) Math.cos(b), 0,
                        tipRadius * (float) Math.sin(b))).add(from);
                Vector3f r = rotation.transform(new Vector3f(buttRadius * (float) Math.cos(b), length,
                        buttRadius * (float) Math.sin(b))).add(from);
                Vector3f s = rotation.transform(new Vector3f(buttRadius * (float) Math.cos(a), length,
                        buttRadius * (float) Math.sin(a))).add(from);
                face(p, q, r, s, material);
            }
        }

        /**
         * Every quad maps corners a, b, c, d to the four corners of its material cell, inset one
         * pixel on each side. FELT (2) gives u from 129/256 and v from 1/256, and BLACK (9) gives
         * u 65/256, v 129/256, each spanning 62/256.
         */
        void emit(class_4587.class_4665 pose, class_4588 vertices, int light) {
            for (Quad face : quads) {
                // Each material is a 64px cell in a 256px atlas, four cells per row.
                float u0 = (face.material % 4 * 64 + 1) / 256f;
                float v0 = (face.material / 4 * 64 + 1) / 256f;
                Vector3f[] points = {face.a, face.b, face.c, face.d};
                for (int corner = 0; corner < 4; corner++) {
                    vertices.method_61032(pose, points[corner]).method_39415(0xFFFFFFFF)
                            .method_22913(u0 + (corner == 1 || corner == 2 ? 62 / 256f : 0f),
                                    v0 + (corner >= 2 ? 62 / 256f : 0f))
                            .method_22922(class_4608.field_21444).method_60803(light).method_61959(pose, face.normal);
                }
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record Quad(Vector3f a, Vector3f b, Vector3f c, Vector3f d, Vector3f normal, int material) {}

    /**
     * position is in table-local units and rotation spins the sphere's texture mapping; number
     * selects the ball's tile in the balls atlas.
     */
    @Environment(EnvType.CLIENT)
    record Ball(int number, Vector3f position, Quaternionf rotation) {}

    /**
     * One sphere patch stored as unit normals with matching texture coordinates; the positions are
     * derived per ball.
     */
    @Environment(EnvType.CLIENT)
    private record SphereQuad(Vector3f[] normals, float[] u, float[] v) {}

    /**
     * 20 latitude by 32 longitude bands make 640 quads, and the list is made unmodifiable before
     * it is stored.
     */
    private static List<SphereQuad> sphereMesh() {
        List<SphereQuad> result = new ArrayList<>();
        for (int latitude = 0; latitude < 20; latitude++) for (int longitude = 0; longitude < 32; longitude++) {
            Vector3f[] normals = new Vector3f[4];
            float[] u = new float[4];
            float[] v = new float[4];
            for (int corner = 0; corner < 4; corner++) {
                u[corner] = (longitude + (corner == 1 || corner == 2 ? 1 : 0)) / 32f;
                v[corner] = (latitude + (corner >= 2 ? 1 : 0)) / 20f;
                // v runs from 0 at the +Y pole to 1 at the -Y pole, and u wraps once around Y.
                double polar = Math.PI * v[corner], azimuth = Math.PI * 2 * u[corner];
                normals[corner] = new Vector3f((float) (Math.sin(polar) * Math.cos(azimuth)),
                        (float) Math.cos(polar), (float) (Math.sin(polar) * Math.sin(azimuth)));
            }
            result.add(new SphereQuad(normals, u, v));
        }
        return List.copyOf(result);
    }

    /**
     * Rotating the normal moves both the surface point and the texture together, so the ball's
     * markings turn with it.
     */
    private static void emitBall(class_4587.class_4665 pose, class_4588 vertices, Ball ball, int light) {
        for (SphereQuad quad : SPHERE) for (int corner = 0; corner < 4; corner++) {
            Vector3f normal = ball.rotation.transform(new Vector3f(quad.normals[corner]));
            Vector3f point = new Vector3f(normal).mul(BALL_RADIUS).add(ball.position);
            // The atlas is 1024 by 512 with 256 by 128 tiles, four per row, inset half a pixel.
            // Ball 5 reads column 1, row 1: u from 256.5/1024 and v from 128.5/512.
            vertices.method_61032(pose, point).method_39415(0xFFFFFFFF).method_22913((ball.number % 4 * 256 + 0.5f + quad.u[corner] * 255f) / 1024f,
                    (ball.number / 4 * 128 + 0.5f + quad.v[corner] * 127f) / 512f).method_22922(class_4608.field_21444)
                    .method_60803(light).method_61959(pose, normal);
        }
    }

    private static void gleam(class_4587.class_4665 pose, class_4588 v, Ball ball, int light) {
        // Contact shadow on the felt, skipped for balls lifted off or sinking into a pocket.
        boolean aboveFelt = ball.position.y >= 1.02f;
        for (float[] pocket : POCKETS)
            if (Math.hypot(ball.position.x - pocket[0], ball.position.z - pocket[1]) < 0.22f) aboveFelt = false;
        if (aboveFelt) {
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * i / 8, b = Math.PI * (i + 1) / 8;
                // Drawn just above the 0.95 felt top to stay in front of the felt, as a
                // 16-triangle disk of ball radius in translucent black.
                Vector3f center = new Vector3f(ball.position.x, 0.951f, ball.position.z);
                Vector3f p = new Vector3f(center).add(BALL_RADIUS * (float) Math.cos(a), 0,
                        BALL_RADIUS * (float) Math.sin(a));
                Vector3f q = new Vector3f(center).add(BALL_RADIUS * (float) Math.cos(b), 0,
                        BALL_RADIUS * (float) Math.sin(b));
                for (Vector3f point : new Vector3f[] {center, q, p, p})
                    v.method_61032(pose, point).method_39415(0x28000000).method_22913(0.5f, 0.5f)
                            .method_22922(class_4608.field_21444).method_60803(light).method_60831(pose, 0f, 1f, 0f);
            }
        }
        // Specular highlight patch just above the ball surface.
        Vector3f normal = new Vector3f(-0.36f, 0.87f, -0.34f).normalize();
        // tangent and bitangent span the plane perpendicular to the fixed highlight direction; the
        // direction is not rotated with the ball, so the highlight stays put while the ball spins.
        Vector3f tangent = new Vector3f(normal).cross(0, 0, 1).normalize();
        Vector3f bitangent = new Vector3f(tangent).cross(normal).normalize();
        for (int i = 0; i < 12; i++) {
            float a = i * (float) Math.PI / 6, b = (i + 1) * (float) Math.PI / 6;
            // Fan centre and rim sit slightly outside the 0.075 radius. The rim directions are
            // pushed 0.14 and 0.24 along the two axes and renormalised, giving an oval translucent
            // white patch.
            Vector3f center = new Vector3f(normal).mul(0.07515f).add(ball.position);
            Vector3f p = new Vector3f(normal).add(new Vector3f(tangent).mul(0.140f * (float) Math.cos(a)))
                    .add(new Vector3f(bitangent).mul(0.240f * (float) Math.sin(a))).normalize()
                    .mul(0.075225f).add(ball.position);
            Vector3f q = new Vector3f(normal).add(new Vector3f(tangent).mul(0.140f * (float) Math.cos(b)))
                    .add(new Vector3f(bitangent).mul(0.240f * (float) Math.sin(b))).normalize()
                    .mul(0.075225f).add(ball.position);
            for (Vector3f point : new Vector3f[] {center, p, q, q})
                v.method_61032(pose, point).method_39415(0x65FFFFFF).method_22913(0.5f, 0.5f)
                        .method_22922(class_4608.field_21444).method_60803(light).method_61959(pose, normal);
        }
    }
}
