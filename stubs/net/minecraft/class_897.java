// Stand-in for Minecraft's EntityRenderer (class_897) so the mod can run without the game; not the real class.
package net.minecraft;

/**
 * Draws one kind of entity: first its render state is taken from the entity for the frame, then the state
 * is submitted to the frame's collector at the caller's pose (the caller places the entity).
 */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected final float shadowRadius;

    protected class_897(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    /** createRenderState: an empty state of this renderer's kind */
    public abstract S createRenderState();

    /** getAndUpdateRenderState: a state filled from the entity at the partial tick */
    public final S method_62425(T entity, float tickDelta) {
        S state = createRenderState();
        method_62355(entity, state, tickDelta);
        return state;
    }

    /** updateRenderState: age, light and shadow; kinds add their own */
    public void method_62355(T entity, S state, float tickDelta) {
        state.field_53328 = entity.field_6012 + tickDelta;
        state.field_61820 = class_761.method_23794(entity.method_73183(),
                class_2338.method_49637(entity.method_23317(), entity.method_23318(), entity.method_23321()));
        state.field_61822 = shadowRadius;
        state.field_61823.clear();
        state.field_53337 = null;
    }

    /** shouldRender: whether the entity's culling box is in view */
    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return frustum.method_23093(method_62463(entity));
    }

    /** getBoundingBox: the box culled against the view, the entity's own */
    protected class_238 method_62463(T entity) {
        return entity.method_5829();
    }

    /** render: submits the state's drawing; here, the name label when there is one */
    public void method_3936(S state, class_4587 poses, class_11659 collector, class_12075 camera) {
        if (state.field_53337 != null) {
            collector.submitText(poses, state.field_53337, state.field_61820);
        }
    }
}
