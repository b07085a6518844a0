// Stand-in for Minecraft's item.Item (class_1792) so the mod can run without the game; not the real class.
package net.minecraft;

/** An item; its id is the one it is registered under in the item registry. */
public class class_1792 implements class_1935 {
    @Override
    public class_1792 method_8389() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }
}
