// Stand-in for Minecraft's RaycastContext (class_3959) so the mod can run without the game; not the real class.
package net.minecraft;

/** A block ray cast request, read by the level's raycast. */
public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3960 shapeType;
    private final class_242 fluidHandling;
    private final class_3726 shapeContext;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this(start, end, shapeType, fluidHandling, entity == null ? class_3726.method_16194() : () -> entity);
    }

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_3726 shapeContext) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.shapeContext = shapeContext;
    }

    // getStart / getEnd.
    public class_243 method_17750() {
        return start;
    }

    public class_243 method_17747() {
        return end;
    }

    // Read by the level stand-in to pick which block shape the ray is tested against.
    public class_3960 getShapeType() {
        return shapeType;
    }

    public class_242 getFluidHandling() {
        return fluidHandling;
    }

    public class_3726 getShapeContext() {
        return shapeContext;
    }

    /** Stand-in for RaycastContext$FluidHandling. */
    public enum class_242 {
        /** NONE: fluids are ignored. */
        field_1348
    }

    /** Stand-in for RaycastContext$ShapeType. */
    public enum class_3960 {
        /** COLLIDER: the blocks' collision shapes. */
        field_17558,
        /** OUTLINE: the blocks' outline shapes. */
        field_17559
    }
}
