// Stand-in for Minecraft's Text (intermediary class_2561): literal text with styled siblings.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    /** An empty text. */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** All the text, siblings included, without styles. */
    String getString();

    /** The style. */
    class_2583 method_10866();

    /** A copy whose sibling list is its own. */
    class_5250 method_27661();

    /** Flattened into literal pieces, each with the style it inherits from its parents. */
    List<class_2561> method_44746();
}
