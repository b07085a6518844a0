// Stand-in for Minecraft's EntityHitResult (class_3966) so the mod can run without the game; not the real class.
package net.minecraft;

/** A ray result that hit an entity. */
public class class_3966 extends class_239 {
    private final class_1297 entity;

    public class_3966(class_1297 entity, class_243 pos) {
        super(pos);
        this.entity = entity;
    }

    @Override
    public class_240 method_17783() {
        return class_240.field_1331;
    }

    public class_1297 method_17782() {
        return entity;
    }
}
