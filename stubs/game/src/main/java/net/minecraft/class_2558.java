// Stand-in for Minecraft's ClickEvent (intermediary class_2558): open-URL and suggest-command.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    class_2559 method_10845();

    enum class_2559 {
        /** Open URL. */
        field_11749,
        SUGGEST_COMMAND
    }

    record class_10608(URI comp_3505) implements class_2558 {
        public class_2559 method_10845() {
            return class_2559.field_11749;
        }
    }

    record class_10610(String command) implements class_2558 {
        public class_2559 method_10845() {
            return class_2559.SUGGEST_COMMAND;
        }
    }
}
