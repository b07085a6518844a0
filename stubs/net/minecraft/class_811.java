// Stand-in for Minecraft's ModelTransformationMode / ItemDisplayContext (class_811) so the mod can run without the game; not the real class.
package net.minecraft;

/**
 * The game's enum has more modes than these three, so values() and ordinal() here do not match it.
 */
public enum class_811 {
    /** THIRD_PERSON_LEFT_HAND */
    field_4323,
    /** THIRD_PERSON_RIGHT_HAND */
    field_4320,
    /** FIXED */
    field_4319
}
