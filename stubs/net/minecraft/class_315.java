// Stand-in for Minecraft's client.option.GameOptions (class_315) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_315 {
    private static final class_304.class_11900 GAMEPLAY =
            class_304.class_11900.method_74698(class_2960.method_60656("gameplay"));

    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.MOUSE, 0, GAMEPLAY);
    /** The view distance in chunks; the host may change it. */
    public int viewDistance = 12;
    /** Host side: the lines the last {@link #method_1640} wrote, and how many times it was called. */
    public List<String> writtenLines = List.of();
    public int writeCount;

    public int method_38521() {
        // The game also caps this at the server's view distance when one is set; here only 2 to 32
        // apply.
        return Math.clamp(viewDistance, 2, 32);
    }

    /** Saves the options; here the key lines ("key_id:key") are kept in memory instead of options.txt. */
    public void method_1640() {
        Map<String, String> lines = new LinkedHashMap<>();
        lines.put("renderDistance", Integer.toString(viewDistance));
        for (class_304 mapping : class_304.all())
            lines.put("key_" + mapping.translationKey(), mapping.boundKey().toString());
        List<String> written = new ArrayList<>();
        lines.forEach((key, value) -> written.add(key + ":" + value));
        writtenLines = List.copyOf(written);
        writeCount++;
    }
}
