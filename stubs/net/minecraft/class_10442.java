// Stand-in for Minecraft's client.item.ItemModelManager (class_10442) so the mod can run without the game; not the real class.
package net.minecraft;

public class class_10442 {
    /** Fills the render state with the model of the stack as held by the entity in the given context. */
    public void method_65597(class_10444 state, class_1799 stack, class_811 displayContext, class_1309 entity) {
        // The stand-in's item models do not depend on who holds them
        state.update(stack, displayContext);
    }
}
