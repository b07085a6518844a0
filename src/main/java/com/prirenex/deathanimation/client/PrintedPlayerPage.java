/*
 * Builds a list of flat rectangles that place a player's skin regions on a paper page 1.35 wide
 * and 1.9 tall, centred on x = 0. refresh rebuilds the list only when the avatar's model or its
 * set of shown skin parts changes, and it returns whether it did. patches is replaced by a new
 * unmodifiable list on each rebuild.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1664;
import net.minecraft.class_7920;

/** Lays out the player's skin regions as flat patches printed on a paper page. */
@Environment(EnvType.CLIENT)
final class PrintedPlayerPage {
    static final float WIDTH = 1.35f;
    static final float HEIGHT = 1.9f;
    static final int PAPER = 0;
    static final int SKIN = 1;
    static final int OVERLAY = 2;

    /**
     * Page-space bounds, UVs scaled to 0..1, and one of PAPER, SKIN or OVERLAY.
     */
    @Environment(EnvType.CLIENT)
    record Patch(float left, float bottom, float right, float top, float u0, float v0,
            float u1, float v1, int material) {}

    List<Patch> patches = List.of();
    /**
     * Model and layer mask from the last rebuild, which refresh compares against the scene's
     * current values.
     */
    private class_7920 model;
    private int layerMask = -1;

    PrintedPlayerPage(DeathScene scene) {
        refresh(scene);
    }

    boolean refresh(DeathScene scene) {
        class_7920 currentModel = scene.avatar.method_52814().comp_1629();
        int currentMask = 0;
        for (class_1664 part : class_1664.values()) {
            // Each shown part ORs its method_7430 bits into the mask.
            if (scene.avatar.showsSkinPart(part)) currentMask |= part.method_7430();
        }
        // If nothing changed, the old patches stay in place.
        if (model == currentModel && layerMask == currentMask) return false;
        model = currentModel;
        layerMask = currentMask;
        ArrayList<Patch> result = new ArrayList<>();
        // The paper covers the whole page and uses the full 0..1 texture range.
        result.add(new Patch(-WIDTH * .5f, 0f, WIDTH * .5f, HEIGHT, 0f, 0f, 1f, 1f, PAPER));
        // Slim models get arms 0.15 wide instead of 0.20, and they sample 3 texture columns
        // instead of 4 (47 or 39 in place of 48 or 40).
        boolean slim = model == class_7920.field_41122;
        float outer = slim ? .15f : .20f;
        // UVs are in pixels of a 64-pixel texture. The head spans 1.35–1.75, the body 0.75–1.35,
        // with the arms beside it, and the legs 0.15–0.75.
        add(result, -.20f, 1.35f, .20f, 1.75f, 8, 8, 16, 16, SKIN);
        add(result, -.20f, .75f, .20f, 1.35f, 20, 20, 28, 32, SKIN);
        add(result, -.20f - outer, .75f, -.20f, 1.35f, 44, 20, slim ? 47 : 48, 32, SKIN);
        add(result, .20f, .75f, .20f + outer, 1.35f, 36, 52, slim ? 39 : 40, 64, SKIN);
        add(result, -.20f, .15f, .00f, .75f, 4, 20, 8, 32, SKIN);
        add(result, .00f, .15f, .20f, .75f, 20, 52, 24, 64, SKIN);
        // Overlay patches repeat the skin rectangles with second-layer UVs, only for shown parts,
        // and always come after all SKIN patches in the list.
        if (scene.avatar.showsSkinPart(class_1664.field_7563)) add(result, -.20f, 1.35f, .20f, 1.75f, 40, 8, 48, 16, OVERLAY);
        if (scene.avatar.showsSkinPart(class_1664.field_7564)) add(result, -.20f, .75f, .20f, 1.35f, 20, 36, 28, 48, OVERLAY);
        if (scene.avatar.showsSkinPart(class_1664.field_7570)) add(result, -.20f - outer, .75f, -.20f, 1.35f, 44, 36, slim ? 47 : 48, 48, OVERLAY);
        if (scene.avatar.showsSkinPart(class_1664.field_7568)) add(result, .20f, .75f, .20f + outer, 1.35f, 52, 52, slim ? 55 : 56, 64, OVERLAY);
        if (scene.avatar.showsSkinPart(class_1664.field_7565)) add(result, -.20f, .15f, .00f, .75f, 4, 36, 8, 48, OVERLAY);
        if (scene.avatar.showsSkinPart(class_1664.field_7566)) add(result, .00f, .15f, .20f, .75f, 4, 52, 8, 64, OVERLAY);
        patches = List.copyOf(result);
        return true;
    }

    private static void add(List<Patch> output, float x0, float y0, float x1, float y1,
            float u0, float v0, float u1, float v1, int material) {
        // Pixel UVs are divided by 64, so 44 becomes 0.6875.
        output.add(new Patch(x0, y0, x1, y1, u0 / 64f, v0 / 64f, u1 / 64f, v1 / 64f, material));
    }
}
