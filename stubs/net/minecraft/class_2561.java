// Stand-in for Minecraft's Text (class_2561) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.List;

/** A text node: content, style and child texts. */
public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(new class_7417.Literal(text));
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    /** translatable(key, args): for the host side (death messages). */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args));
    }

    class_7417 method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    /** The plain string of this text and its children (named as the mod calls it). */
    default String getString() {
        StringBuilder out = new StringBuilder(method_10851().asString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }
}
