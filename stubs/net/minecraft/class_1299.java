// Stand-in for Minecraft's entity.EntityType (class_1299) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.function.BiFunction;

/** A kind of entity: its name, its size and how to create one in a level. */
public final class class_1299<T extends class_1297> {
    /** PLAYER (players are made with their profile, not through the type) */
    public static final class_1299<class_1657> field_6097 = new class_1299<>("Player", null, 0.6, 1.8, 1.62);
    /** LIGHTNING_BOLT */
    public static final class_1299<class_1538> field_6112 = new class_1299<>("Lightning Bolt", class_1538::new, 0.0, 0.0, 0.0);
    /** SKELETON */
    public static final class_1299<class_1613> field_6137 = new class_1299<>("Skeleton", class_1613::new, 0.6, 1.99, 1.74);
    /** ITEM_DISPLAY */
    public static final class_1299<class_8113.class_8122> field_42456 =
            new class_1299<>("Item Display", class_8113.class_8122::new, 0.0, 0.0, 0.0);
    /** TEXT_DISPLAY */
    public static final class_1299<class_8113.class_8123> field_42457 =
            new class_1299<>("Text Display", class_8113.class_8123::new, 0.0, 0.0, 0.0);
    /** BLOCK_DISPLAY */
    public static final class_1299<class_8113.class_8115> field_42460 =
            new class_1299<>("Block Display", class_8113.class_8115::new, 0.0, 0.0, 0.0);

    private final String name;
    private final BiFunction<class_1299<T>, class_1937, T> factory;
    private final double width, height, eyeHeight;

    class_1299(String name, BiFunction<class_1299<T>, class_1937, T> factory, double width, double height, double eyeHeight) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** create: a new entity of this type in the level (not added to it), or null for a type made otherwise */
    public T method_5883(class_1937 level, class_3730 reason) {
        // Feature flags are not checked here, unlike the game, which gives null for a type the
        // level has not enabled.
        return factory == null ? null : factory.apply(this, level);
    }

    String name() {
        return name;
    }

    double width() {
        return width;
    }

    double height() {
        return height;
    }

    double eyeHeight() {
        return eyeHeight;
    }
}
