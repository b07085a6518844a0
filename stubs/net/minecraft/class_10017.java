// Stand-in for Minecraft's EntityRenderState (class_10017) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** What a renderer needs of an entity for one frame, taken from the entity before drawing. */
public class class_10017 {
    /** age: ticks lived plus the partial tick */
    public float field_53328;
    /** displayName: the label drawn above the entity, or null for none */
    public class_2561 field_53337;
    /** light: packed block and sky light (block | sky << 16) */
    public int field_61820 = 0x00F000F0;
    /** shadowRadius: 0 for no shadow */
    public float field_61822;
    /** shadowPieces: the ground boxes the shadow falls on; the stand-ins draw no shadows, so none are found */
    public final List<class_238> field_61823 = new ArrayList<>();
}
