// Stand-in for Minecraft's Box (class_238) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Optional;

/** An immutable axis-aligned box; the constructors sort each pair of corners. */
public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 from, class_243 to) {
        this(from.field_1352, from.field_1351, from.field_1350, to.field_1352, to.field_1351, to.field_1350);
    }

    public double method_17939() {
        return field_1320 - field_1323;
    }

    public double method_17940() {
        return field_1325 - field_1322;
    }

    public double method_17941() {
        return field_1324 - field_1321;
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2.0, (field_1322 + field_1325) / 2.0, (field_1321 + field_1324) / 2.0);
    }

    /** Grows the box by the amount on every side. */
    public class_238 method_1014(double amount) {
        return new class_238(field_1323 - amount, field_1322 - amount, field_1321 - amount,
                field_1320 + amount, field_1325 + amount, field_1324 + amount);
    }

    /** Extends the box along the motion (only on the side each component points to). */
    public class_238 method_1012(double x, double y, double z) {
        return new class_238(
                x < 0 ? field_1323 + x : field_1323, y < 0 ? field_1322 + y : field_1322, z < 0 ? field_1321 + z : field_1321,
                x > 0 ? field_1320 + x : field_1320, y > 0 ? field_1325 + y : field_1325, z > 0 ? field_1324 + z : field_1324);
    }

    /** The smallest box holding both. */
    public class_238 method_991(class_238 other) {
        return new class_238(
                Math.min(field_1323, other.field_1323), Math.min(field_1322, other.field_1322), Math.min(field_1321, other.field_1321),
                Math.max(field_1320, other.field_1320), Math.max(field_1325, other.field_1325), Math.max(field_1324, other.field_1324));
    }

    public boolean method_994(class_238 other) {
        return field_1323 < other.field_1320 && field_1320 > other.field_1323
                && field_1322 < other.field_1325 && field_1325 > other.field_1322
                && field_1321 < other.field_1324 && field_1324 > other.field_1321;
    }

    /** Inclusive of the minimum faces, exclusive of the maximum faces. */
    public boolean method_1008(double x, double y, double z) {
        return x >= field_1323 && x < field_1320 && y >= field_1322 && y < field_1325 && z >= field_1321 && z < field_1324;
    }

    public boolean method_1006(class_243 point) {
        return method_1008(point.field_1352, point.field_1351, point.field_1350);
    }

    /**
     * Where the segment from {@code from} to {@code to} first enters the box through a face; empty when it
     * misses or starts inside.
     */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] start = {from.field_1352, from.field_1351, from.field_1350};
        double[] delta = {to.field_1352 - from.field_1352, to.field_1351 - from.field_1351, to.field_1350 - from.field_1350};
        double[] min = {field_1323, field_1322, field_1321};
        double[] max = {field_1320, field_1325, field_1324};
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return Optional.empty();
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (enter > exit || enter < 0.0 || enter > 1.0) return Optional.empty();
        return Optional.of(new class_243(start[0] + delta[0] * enter, start[1] + delta[1] * enter, start[2] + delta[2] * enter));
    }

    @Override
    public boolean equals(Object other) {
        // Compares with ==, unlike the game's Box, which uses Double.compare: here 0.0 and -0.0
        // count as equal, and a box holding NaN never equals another box.
        return other instanceof class_238 box
                && box.field_1323 == field_1323 && box.field_1322 == field_1322 && box.field_1321 == field_1321
                && box.field_1320 == field_1320 && box.field_1325 == field_1325 && box.field_1324 == field_1324;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(field_1323);
        hash = 31 * hash + Double.hashCode(field_1322);
        hash = 31 * hash + Double.hashCode(field_1321);
        hash = 31 * hash + Double.hashCode(field_1320);
        hash = 31 * hash + Double.hashCode(field_1325);
        return 31 * hash + Double.hashCode(field_1324);
    }

    @Override
    public String toString() {
        // Formats as "Box[min -> max]" with no inner brackets, unlike the game's Box, which prints
        // "AABB[min] -> [max]".
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + " -> "
                + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
