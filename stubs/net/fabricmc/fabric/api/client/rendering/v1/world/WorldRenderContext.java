// Stand-in for Fabric API's WorldRenderContext so the mod can run without the game; not the real interface (a record here).
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_4587;

/**
 * What a world render event gets: the pose stack (camera-relative), the collector to submit drawing to and
 * the level's render state (with the camera). The host makes one per frame.
 */
public record WorldRenderContext(class_4587 matrices, class_11659 commandQueue, class_11658 worldState) {
}
