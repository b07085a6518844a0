// Stand-in for Minecraft's BlockStateParticleEffect (class_2388) so the mod can run without the game; not the real class.
package net.minecraft;

/** A particle made from a block's texture (block crack, falling dust). */
public class class_2388 implements class_2394 {
    private final class_2396<class_2388> type;
    private final class_2680 blockState;

    public class_2388(class_2396<class_2388> type, class_2680 blockState) {
        this.type = type;
        this.blockState = blockState;
    }

    @Override
    public class_2396<class_2388> method_10295() {
        return type;
    }

    @Override
    public String toString() {
        return type + "{" + blockState + "}";
    }
}
