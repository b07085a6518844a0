// Stand-in for Minecraft's WorldRenderer (class_761) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Draws the level: here, its entities. */
public class class_761 {
    private final List<EntityState> entityStates = new ArrayList<>();

    /** An entity's render state for the frame, with the renderer that drew it and where the entity stands. */
    private record EntityState(class_897<? super class_1297, class_10017> renderer, class_10017 state, class_243 position) {
    }

    public class_761() {
    }

    /**
     * getLightmapCoordinates: the packed block and sky light at the position. The stand-in's level keeps no
     * light, so every position is fully lit.
     */
    public static int method_23794(class_1937 level, class_2338 pos) {
        return 0x00F000F0;
    }

    /**
     * Host side: the frame's entity pass, as the game's level render does it: the render states of the
     * entities in view are taken, then each is submitted at its place relative to the camera.
     */
    public void renderEntities(class_4184 camera, float tickDelta, class_4587 poses, class_11659 collector, class_11658 state) {
        class_243 eye = camera.method_71156();
        state.field_63082.field_63078 = eye;
        method_72917(camera, new class_4604(eye, camera.method_19335()), tickDelta);
        for (EntityState entity : entityStates) {
            poses.method_22903();
            poses.method_22904(entity.position().field_1352 - eye.field_1352, entity.position().field_1351 - eye.field_1351,
                    entity.position().field_1350 - eye.field_1350);
            entity.renderer().method_3936(entity.state(), poses, collector, state.field_63082);
            poses.method_22909();
        }
    }

    /** fillEntityRenderStates: the render state of each entity in view but the local player, whose eyes the camera is at */
    private void method_72917(class_4184 camera, class_4604 frustum, float tickDelta) {
        entityStates.clear();
        class_310 client = class_310.method_1551();
        class_243 eye = camera.method_71156();
        // Only entities inside this box are drawn, so one with y beyond ±2048 or more than 3.0E7
        // out is skipped, while the game's pass goes through every entity in the level.
        for (class_1297 entity : client.field_1687.method_8390(class_1297.class,
                new class_238(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7), entity -> entity != client.field_1724)) {
            class_897<? super class_1297, class_10017> renderer = client.method_1561().method_3953(entity);
            if (renderer.method_3933(entity, frustum, eye.field_1352, eye.field_1351, eye.field_1350)) {
                entityStates.add(new EntityState(renderer, renderer.method_62425(entity, tickDelta), entity.method_73189()));
            }
        }
    }
}
