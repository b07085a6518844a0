// Stand-in for Minecraft's VoxelShape (class_265) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A shape kept as a list of boxes. */
public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<class_238> method_1090() {
        return new ArrayList<>(boxes);
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    /** The same shape moved by the offset (block-local shapes become world shapes this way). */
    public class_265 method_1096(double x, double y, double z) {
        List<class_238> moved = new ArrayList<>(boxes.size());
        for (class_238 box : boxes) {
            moved.add(new class_238(box.field_1323 + x, box.field_1322 + y, box.field_1321 + z,
                    box.field_1320 + x, box.field_1325 + y, box.field_1324 + z));
        }
        return new class_265(moved);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
