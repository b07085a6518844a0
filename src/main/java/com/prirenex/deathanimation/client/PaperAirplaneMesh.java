/*
 * Builds and draws the folding paper-airplane mesh. Print turns the printed page's patches into
 * flat polygons on the plane z = 0, split at x = 0 into two halves. For a given progress it then
 * replays a centre-crease reveal and the FOLDS in order. Each fold clips polygons against a line
 * and rotates the moving part about it, and the result is cached per progress value. submit places
 * that geometry at the sheet root from PaperAirplaneFold, turns it with an orientation derived
 * from the fully folded shape, and queues paper, crease and skin faces in two render passes.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class PaperAirplaneMesh {
    /**
     * Sheet size in local units; the page spans x from -HALF to HALF and y from 0 to HEIGHT.
     */
    static final float WIDTH = 1.35f;
    static final float HEIGHT = 1.9f;
    private static final float HALF = WIDTH / 2f;
    /**
     * Panel materials: plain paper, skin and skin overlay texture, and the centre crease line.
     */
    private static final int PAPER = 0, SKIN = 1, OVERLAY = 2, CREASE = 3;
    private static final class_2960 WHITE = class_2960.method_60654("deathanimation:textures/entity/white_skin.png");
    /**
     * The sine and cosine of 22.5°, giving a unit-length fold line at that angle from vertical
     * through the top centre.
     */
    private static final float SIN_22 = (float) Math.sin(Math.PI / 8);
    private static final float COS_22 = (float) Math.cos(Math.PI / 8);
    /**
     * Seven folds in increasing start order, which pose relies on to stop at the first one not yet
     * begun. The first two fold the top corners along 45° lines, and the next two fold again along
     * 22.5° lines. The fifth folds the sheet in half along x = 0, and the last two each turn one
     * original half a quarter turn about the line from the top centre to (-.12, 0).
     */
    private static final Fold[] FOLDS = {
            new Fold(.31f,.37f,0,HEIGHT,-HALF,HEIGHT-HALF,1,-1,0), new Fold(.39f,.45f,0,HEIGHT,HALF,HEIGHT-HALF,-1,1,0),
            new Fold(.47f,.53f,0,HEIGHT,-SIN_22,HEIGHT-COS_22,1,-1,0), new Fold(.55f,.61f,0,HEIGHT,SIN_22,HEIGHT-COS_22,-1,1,0),
            new Fold(.64f,.70f,0,0,0,HEIGHT,1,-1,0), new Fold(.72f,.765f,0,HEIGHT,-.12f,0,1,-.5f,-1),
            new Fold(.78f,.825f,0,HEIGHT,-.12f,0,1,.5f,1)
    };

    private PaperAirplaneMesh() {}
    @Environment(EnvType.CLIENT)
    private record Vertex(Vector3f position, float u, float v) {
        /**
         * Interpolates position and UV together, so a clipped edge keeps its texture mapping.
         */
        Vertex between(Vertex other, float t) { return new Vertex(new Vector3f(position).lerp(other.position, t),
                u + (other.u-u)*t, v + (other.v-v)*t); }
    }
    /**
     * originalHalf is -1 or 1 for the side of x = 0 where the panel started; layers counts how
     * many folds have moved it.
     */
    @Environment(EnvType.CLIENT)
    private record Panel(List<Vertex> vertices, int material, int originalHalf, int layers) { }
    /**
     * A fold runs from start to end progress about the line from (ax, ay) to (bx, by). side picks
     * which side moves, turns is the full angle in multiples of π, and a nonzero half limits the
     * fold to that original half.
     */
    @Environment(EnvType.CLIENT)
    private record Fold(float start, float end, float ax, float ay, float bx, float by, int side, float turns, int half) {
        /**
         * Signed 2D cross product of the line direction and the vertex offset, flipped by side;
         * positive values lie on the moving side. Only x and y of the current position are read.
         */
        float distance(Vertex vertex) { return side * ((by-ay) * (vertex.position.x-ax) - (bx-ax) * (vertex.position.y-ay)); }
    }
    /** The printed page as flat panels, plus a cache of the last folded pose. */
    @Environment(EnvType.CLIENT)
    static final class Print {
        /**
         * lastPhase starts as NaN, which never equals a progress value, so the first pose always
         * computes.
         */
        private final PrintedPlayerPage page; private List<Panel> original; private float lastPhase = Float.NaN; private List<Panel> lastPose = List.of();
        Print(DeathScene scene) { page = new PrintedPlayerPage(scene); rebuild(); }
        private void rebuild() { List<Panel> s=new ArrayList<>();
            // Skin and overlay UVs are multiplied by 64 here and divided by 64 in rectangle, so
            // they reach the vertices unchanged.
            for (PrintedPlayerPage.Patch p:page.patches) { float atlas=p.material()==PAPER?1f:64f;
                rectangle(s,p.left(),p.bottom(),p.right(),p.top(),p.u0()*atlas,p.v0()*atlas,p.u1()*atlas,p.v1()*atlas,p.material()); }
            // A .005-wide strip along x = 0 carries the crease colour over the whole height;
            // resetting lastPhase forces the next pose to refold.
            rectangle(s,-0.0025f,0,0.0025f,HEIGHT,0,0,1,1,CREASE); original=List.copyOf(s); lastPhase=Float.NaN; }
        List<Panel> pose(DeathScene scene, float progress) {
            // Rebuild the flat panels whenever the printed page changes.
            if (page.refresh(scene)) rebuild();
            // Repeated calls with the same progress reuse the cached list.
            if (progress == lastPhase) return lastPose;
            List<Panel> s=original;
            // reveal rises over .19–.235 and falls over .25–.285, so the sheet folds in half about
            // x = 0 and opens again before the real folds.
            float reveal=AnimationTimeline.smooth(AnimationTimeline.phase(progress,.19f,.235f))*(1f-AnimationTimeline.smooth(AnimationTimeline.phase(progress,.25f,.285f)));
            if (reveal>1.0e-5f) s=fold(s,new Fold(0,1f,0,0,0,HEIGHT,1,-1,0),-reveal*(float)Math.PI);
            // Completed folds are reapplied at full angle on every call; at progress .5, folds one
            // and two are full, the third is partway and the rest are skipped.
            for (Fold f:FOLDS) { if (progress<=f.start) break;
                s=fold(s,f,f.turns*(float)Math.PI*AnimationTimeline.smooth(AnimationTimeline.phase(progress,f.start,f.end))); }
            // The cached list is unmodifiable and is the same object returned to callers.
            lastPhase=progress; lastPose=List.copyOf(s); return lastPose; }
    }

    /** Local frame of the finished airplane: +X spans the wings and +Z points along the nose. */
    private static final Quaternionf FLIGHT_FRAME = flightFrame();
    /**
     * Applies the flight frame and then -90° about X, which carries the nose from +Z to +Y, so the
     * airplane stands nose up.
     */
    private static final Quaternionf VERTICAL_FRAME = new Quaternionf().rotationX(-(float)Math.PI/2).mul(FLIGHT_FRAME);
    /**
     * Folds a plain sheet fully, then finds the nose at UV (.5, 0), the top centre, and the wing
     * tips at UV (0, 1) and (1, 1), the bottom corners.
     */
    private static Quaternionf flightFrame() {
        List<Panel> s=new ArrayList<>(); rectangle(s,-HALF,0,HALF,HEIGHT,0,0,1,1,PAPER);
        for (Fold f:FOLDS) s=fold(s,f,f.turns*(float)Math.PI);
        Vector3f nose=marker(s,.5f,0), left=marker(s,0,1), right=marker(s,1,1);
        Vector3f forward=new Vector3f(nose).sub(new Vector3f(left).add(right).mul(.5f)).normalize();
        // Removes from span its component along forward so the two axes are perpendicular.
        Vector3f span=new Vector3f(right).sub(left); span.sub(new Vector3f(forward).mul(span.dot(forward))).normalize();
        Vector3f up=new Vector3f(forward).cross(span).normalize();
        // The transposed matrix has rows span, up and forward, so the rotation maps them to +X, +Y
        // and +Z.
        return new Quaternionf().setFromNormalized(new Matrix3f(span,up,forward).transpose()).normalize();
    }
    /**
     * Averages every vertex with the given UV, since folding leaves copies of one paper point in
     * several panels. It throws when none match, which here would happen during class
     * initialisation.
     */
    private static Vector3f marker(List<Panel> panels,float u,float v) { Vector3f p=new Vector3f(); int n=0;
        for (Panel panel:panels) for (Vertex vertex:panel.vertices) if (Math.abs(vertex.u-u)<1e-5f && Math.abs(vertex.v-v)<1e-5f) { p.add(vertex.position); ++n; }
        if (n==0) throw new IllegalStateException("Missing paper airplane geometry marker"); return p.div(n); }

    static void submit(DeathScene scene, class_4587 stack, class_11659 queue, class_243 camera) {
        // Draws nothing for other animations or before spawn.
        if (scene.animation != DeathAnimationConfig.Animation.FULL_1321_PAPER_AIRPLANE_FOLD || scene.paperAirplane==null) return;
        float progress=scene.progress(); float alpha=PaperAirplaneFold.paperAlpha(progress); if (alpha<.001f) return;
        List<Panel> panels=scene.paperAirplane.print.pose(scene,progress);
        DeathScene.Root root=PaperAirplaneFold.sheetRoot(scene);
        // GUI previews use full brightness; in the world, light is sampled one block above the
        // floor.
        int light = scene.gui ? 0x00F000F0 : class_761.method_23794(scene.level,
                class_2338.method_49637(scene.x,scene.floorY+1,scene.z));
        stack.method_22903();
        // The sheet root is applied relative to the camera, then yawed by sceneFacing + 180 and
        // scaled.
        stack.method_22904(scene.x+root.x()-camera.field_1352,scene.y+root.y()-camera.field_1351,scene.z+root.z()-camera.field_1350);
        stack.method_22907(new Quaternionf().rotationY((float)Math.toRadians(scene.sceneFacing+180)));
        stack.method_22905(root.sx(),root.sy(),root.sz());
        // Turn the airplane about the sheet's centre height.
        stack.method_46416(0,.95f,0);
        stack.method_22907(orientation(progress));
        stack.method_46416(0,-.95f,0);
        // Any alpha below .999 uses the translucent render type.
        boolean translucent = !(alpha >= .999f);
        class_1921 whiteType = translucent ? class_12249.method_75998(WHITE)
                : class_12249.method_75990(WHITE);
        queue.method_73483(stack, whiteType, (pose,consumer) -> {
            // Each paper panel is drawn twice: a front in warm white, and a back with reversed
            // winding and normal in a darker tone, so both sides show. The crease appears only
            // after .285, fading in to a quarter of the sheet's alpha by .31.
            for (Panel panel:panels) if (panel.material==PAPER) { emit(panel,pose,consumer,light,alpha,0xFDFBF4,false,0);
                emit(panel,pose,consumer,light,alpha,0xECEAE2,true,0); } else if (panel.material==CREASE && progress>.285f) emit(panel,pose,consumer,light,alpha*.25f*AnimationTimeline.smooth(AnimationTimeline.phase(progress,.285f,.31f)),0x8D908E,false,1.0e-5f);
        });
        class_2960 texture = scene.avatar.method_52814().comp_1626().comp_3627();
        // Skin and overlay panels use the player's skin texture, each slightly above the sheet.
        class_1921 type = translucent ? class_12249.method_75998(texture)
                : class_12249.method_75990(texture);
        queue.method_73483(stack, type, (pose,consumer) -> {
            for (Panel panel:panels) if (panel.material==SKIN||panel.material==OVERLAY)
                emit(panel,pose,consumer,light,alpha,0xFFFFFFFF,false,panel.material==SKIN?2.0e-5f:4.0e-5f);
        });
        // Pops the transform pushed above, leaving the stack as it was.
        stack.method_22909();
    }
    /**
     * Before .825 this is the identity, leaving the sheet flat. From .87 on the two turns cancel,
     * since rotationX(π/2) times rotationX(-π/2) leaves FLIGHT_FRAME with the nose along +Z.
     */
    private static Quaternionf orientation(float progress) {
        // Stand the folded airplane upright, then pitch it level for flight.
        Quaternionf vertical = new Quaternionf().slerp(VERTICAL_FRAME,
                AnimationTimeline.smooth(AnimationTimeline.phase(progress,.825f,.84f)));
        float leveling = AnimationTimeline.smooth(AnimationTimeline.phase(progress,.84f,.87f))
                * (float)Math.PI / 2;
        return new Quaternionf().rotationX(leveling).mul(vertical);
    }
    /**
     * Builds a quad wound bottom-left, bottom-right, top-right, top-left, with v0 on the top edge.
     * It then splits the quad at x = 0 so each panel belongs to one original half; a half with no
     * area, as for a patch wholly on one side, is dropped.
     */
    private static void rectangle(List<Panel> panels,float left,float bottom,float right,float top,float u0,float v0,float u1,float v1,int material) {
        float atlas=material==SKIN||material==OVERLAY?64f:1f; List<Vertex> source=List.of(
                new Vertex(new Vector3f(left,bottom,0),u0/atlas,v1/atlas), new Vertex(new Vector3f(right,bottom,0),u1/atlas,v1/atlas),
                new Vertex(new Vector3f(right,top,0),u1/atlas,v0/atlas), new Vertex(new Vector3f(left,top,0),u0/atlas,v0/atlas));
        // With side 1, distance equals HEIGHT * x, so x ≥ 0 goes to half 1.
        Fold center=new Fold(0,1,0,0,0,HEIGHT,1,1,0);
        List<Vertex> negative=clip(source,center,false), positive=clip(source,center,true);
        if (hasArea(negative)) panels.add(new Panel(negative,material,-1,0));
        if (hasArea(positive)) panels.add(new Panel(positive,material,1,0));
    }
    /**
     * Panels outside the fold's half pass through. The others split into a fixed part, kept as is,
     * and a moving part that is rotated by angle about the fold line, nudged in z and counted one
     * layer deeper.
     */
    private static List<Panel> fold(List<Panel> source,Fold fold,float angle) {
        // A zero angle returns the same list unchanged.
        if (Math.abs(angle)<1e-6f) return source; List<Panel> result=new ArrayList<>(source.size()*2);
        Vector3f axis=new Vector3f(fold.bx-fold.ax,fold.by-fold.ay,0).normalize(); Quaternionf rotation=new Quaternionf().rotationAxis(angle,axis); Vector3f point=new Vector3f(fold.ax,fold.ay,0);
        // Folded flaps are offset by an amount that doubles with the deepest layer count in the packet,
        // so stacked layers don't z-fight.
        int packetLayers=source.stream().filter(candidate->fold.half==0||candidate.originalHalf==fold.half)
                .mapToInt(Panel::layers).max().orElse(0);
        // The offset grows with the fold angle, from zero when flat.
        float layerBias=Math.scalb(5.0e-4f,packetLayers)*.5f*(1f-(float)Math.cos(angle))*(-fold.side*Math.signum(angle));
        for (Panel panel:source) { if (fold.half!=0 && panel.originalHalf != fold.half) { result.add(panel); continue; }
            List<Vertex> fixed=clip(panel.vertices,fold,false), moving=clip(panel.vertices,fold,true);
            if (hasArea(fixed)) result.add(new Panel(fixed,panel.material,panel.originalHalf,panel.layers));
            if (hasArea(moving)) { List<Vertex> rotated=new ArrayList<>(moving.size());
                // Vertices are shifted to the fold point, rotated about the axis there, and
                // shifted back.
                for (Vertex vertex:moving) rotated.add(new Vertex(rotation.transform(new Vector3f(vertex.position).sub(point)).add(point).add(0,0,layerBias),vertex.u,vertex.v));
                result.add(new Panel(rotated,panel.material,panel.originalHalf,panel.layers+1)); } }
        return result;
    }
    /**
     * Fans triangles from the first vertex and reports area if any has a non-negligible cross
     * product; fewer than three vertices never have area.
     */
    private static boolean hasArea(List<Vertex> v) { if (v.size()<3) return false; Vector3f a=v.getFirst().position; for (int i=1;i<v.size()-1;++i) if (new Vector3f(v.get(i).position).sub(a).cross(new Vector3f(v.get(i+1).position).sub(a)).lengthSquared()>1e-12f) return true; return false; }
    /**
     * Keeps the part of a polygon on one side of the fold line, walking each edge and adding the
     * crossing point where the edge changes sides. Points within 1e-6 of the line count for both
     * sides, so the two parts share the cut edge.
     */
    private static List<Vertex> clip(List<Vertex> polygon,Fold fold,boolean positiveSide) {
        List<Vertex> result=new ArrayList<>();
        for (int i=0;i<polygon.size();++i) { Vertex a=polygon.get(i), b=polygon.get((i+1)%polygon.size());
            float da=fold.distance(a), db=fold.distance(b); boolean pa=positiveSide?da>=-1e-6f:da<=1e-6f, pb=positiveSide?db>=-1e-6f:db<=1e-6f;
            // With da = .3 and db = -.1, t = .3 / .4 = .75. Nearly equal distances are skipped to
            // avoid dividing by almost zero. t is clamped because the tolerance band can mark
            // sides differently while both distances share a sign.
            if (pa) result.add(a); if (pa != pb && Math.abs(da-db)>1e-9f) result.add(a.between(b,Math.clamp(da/(da-db),0,1))); }
        return result;
    }
    private static void emit(Panel panel, class_4587.class_4665 pose, class_4588 consumer, int light, float alpha, int rgb, boolean inverse, float separation) {
        // Computes the face normal with Newell's method, summing over all edges so it works for
        // any planar polygon; degenerate panels are skipped.
        if (alpha<.001f) return; List<Vertex> vertices=panel.vertices; Vector3f normal=new Vector3f();
        for (int i=0;i<vertices.size();++i) { Vector3f a=vertices.get(i).position, b=vertices.get((i+1)%vertices.size()).position; normal.add((a.y-b.y)*(a.z+b.z),(a.z-b.z)*(a.x+b.x),(a.x-b.x)*(a.y+b.y)); }
        // For back faces the normal is flipped here and the winding reversed below.
        if (normal.lengthSquared()<1e-12f) return; normal.normalize(); if (inverse) normal.negate();
        // Push the face slightly along its normal so coplanar sheet, skin, overlay and crease don't z-fight.
        float faceSeparation = 5.0e-5f + separation;
        // Alpha .5 gives round(127.5) = 128, an alpha byte of 0x80, placed above the low 24 bits
        // of rgb.
        int argb=Math.round(Math.clamp(alpha,0,1)*255)<<24 | rgb & 0xFFFFFF;
        // Fans triangles from the first vertex.
        for (int i=1;i<vertices.size()-1;++i) { Vertex[] winding=inverse?new Vertex[]{vertices.getFirst(),vertices.get(i+1),vertices.get(i)}:new Vertex[]{vertices.getFirst(),vertices.get(i),vertices.get(i+1)};
            // Each triangle is sent as a quad with its last vertex repeated.
            for (Vertex vertex:new Vertex[]{winding[0],winding[1],winding[2],winding[2]}) {
                Vector3f p=new Vector3f(vertex.position).fma(faceSeparation,normal);
                consumer.method_61032(pose,p).method_39415(argb).method_22913(vertex.u,vertex.v).method_22922(class_4608.field_21444).method_60803(light).method_61959(pose,normal); } }
    }
}
