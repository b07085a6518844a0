// Stand-in for Minecraft's PlayerEntityRenderer (class_1007) so the mod can run without the game; not the real class.
package net.minecraft;

/** Draws players with the player model (wide or slim arms), their skin, skin layers, held items and name. */
public class class_1007 extends class_922<class_742, class_10055, class_591> {
    private static final class_2960 FALLBACK_SKIN = class_2960.method_60656("textures/entity/player/wide/steve.png");

    public class_1007(boolean slim) {
        super(new class_591(slim), 0.5F);
        addFeature(new class_989<>(model));
    }

    @Override
    public class_10055 createRenderState() {
        return new class_10055();
    }

    @Override
    public void method_62355(class_742 player, class_10055 state, float tickDelta) {
        super.method_62355(player, state, tickDelta);
        state.field_53528 = player.method_5628();
        state.field_53543 = player.method_74091(class_1664.field_7563);
        state.field_53544 = player.method_74091(class_1664.field_7564);
        state.field_53530 = player.method_74091(class_1664.field_7568);
        state.field_53531 = player.method_74091(class_1664.field_7570);
        state.field_53545 = player.method_74091(class_1664.field_7566);
        state.field_53546 = player.method_74091(class_1664.field_7565);
        state.skinTextures = player.method_52814();
        state.field_53337 = player.method_5477();
    }

    @Override
    public class_2960 method_3885(class_10055 state) {
        return method_4216(state);
    }

    /** getTexture: the player's skin */
    public class_2960 method_4216(class_10055 state) {
        return state.skinTextures == null ? FALLBACK_SKIN : state.skinTextures.comp_1626().comp_3627();
    }

    @Override
    protected void scale(class_10055 state, class_4587 poses) {
        poses.method_22905(0.9375F, 0.9375F, 0.9375F);
    }
}
