// Stand-in for Minecraft's TranslatableTextContent (class_2588) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Arrays;

/** A translation key with arguments; the stand-in has no language files. */
public class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object... args) {
        this.key = key;
        this.args = args.clone();
    }

    public String method_11022() {
        return key;
    }

    public Object[] method_11023() {
        return args;
    }

    /** Without a language, the game shows the bare key; so does the stand-in. */
    @Override
    public String asString() {
        return key;
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
