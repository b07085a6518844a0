// Stand-in for Minecraft's HoverEvent (class_2568) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Objects;
import java.util.UUID;

/** What a text shows on hover; the stand-in only knows "show entity". */
public interface class_2568 {
    /** Stand-in for HoverEvent$ShowEntity: the hover names an entity. */
    record class_10611(class_5248 comp_3508) implements class_2568 {
    }

    /** Stand-in for HoverEvent$EntityContent: an entity's type and uuid. */
    final class class_5248 {
        public final class_1299 field_24351;
        public final UUID field_24352;

        /**
         * The game's content also holds an entity name and compares it.
         */
        public class_5248(class_1299 entityType, UUID uuid) {
            this.field_24351 = entityType;
            this.field_24352 = uuid;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof class_5248 content
                    && content.field_24351 == field_24351 && content.field_24352.equals(field_24352);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field_24351, field_24352);
        }

        @Override
        public String toString() {
            return "entity{type=" + field_24351 + ", uuid=" + field_24352 + "}";
        }
    }
}
