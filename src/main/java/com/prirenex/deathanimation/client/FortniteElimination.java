package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared transform helpers for the Fortnite elimination animation.
 */
@Environment(EnvType.CLIENT)
public final class FortniteElimination {
    private FortniteElimination() {
    }

    /** The beam's center relative to the scene origin, rotated to the scene facing. */
    public static Vector3f beamCenter(DeathScene scene) {
        Quaternionf rot = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        return rot.transform(new Vector3f(0, (float) (scene.floorY - scene.y), 0.85f));
    }

    /** The intake point above the beam center. */
    public static Vector3f intake(DeathScene scene) {
        // The lift is added after rotation, so the intake sits straight above the beam at any
        // facing.
        return beamCenter(scene).add(0, 3.05f, 0);
    }

    /**
     * Center of the part currently dissolving at the scene's progress; early on it
     * alternates between paired parts by the given index.
     */
    public static Vector3f dissolvingPart(DeathScene scene, int alternatingIndex) {
        float p = scene.progress();
        // Only the index's low bit counts, so any int, negative too, picks one of the pair: parts
        // 4/5 before 0.43, then 2/3, then 1 until 0.64, then 0.
        int part = p < 0.43f ? 4 + (alternatingIndex & 1)
                : p < 0.61f ? 2 + (alternatingIndex & 1)
                : p < 0.64f ? 1 : 0;
        return Acrobatics.partCenter(scene, part);
    }
}
