// Stand-in for Minecraft's HoverEvent (intermediary class_2568): show-text only.
package net.minecraft;

public interface class_2568 {
    class_5247 method_10892();

    enum class_5247 {
        /** Show text. */
        field_24342
    }

    /** Shows a text. */
    record class_10613(class_2561 comp_3510) implements class_2568 {
        public class_5247 method_10892() {
            return class_5247.field_24342;
        }
    }
}
