// Stand-in for Minecraft's RenderLayer / RenderType (class_1921) so the mod can run without the game; not the real class.
package net.minecraft;

/** A named way of drawing: a render setup (pipeline, textures, options) under a name. */
public class class_1921 {
    private final String name;
    /** setup: the pipeline, textures and options of this type */
    private final class_12247 field_64013;

    private class_1921(String name, class_12247 setup) {
        this.name = name;
        this.field_64013 = setup;
    }

    /** create: a render type of the given name and setup */
    static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup);
    }

    /** getExpectedBufferSize */
    public int method_22722() {
        return field_64013.bufferSize();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ", " + field_64013 + "]";
    }
}
