// Stand-in for Minecraft's MutableText (intermediary class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    public final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) {
        this.content = content;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content).method_10862(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public List<class_2561> method_44746() {
        List<class_2561> pieces = new ArrayList<>();
        flatten(class_2583.field_24360, pieces);
        return pieces;
    }

    private void flatten(class_2583 parent, List<class_2561> pieces) {
        class_2583 own = style.withParent(parent);
        if (!content.isEmpty()) pieces.add(new class_5250(content).method_10862(own));
        // Each sibling must be a class_5250 here, or the cast throws; the game walks any text.
        for (class_2561 sibling : siblings) ((class_5250) sibling).flatten(own, pieces);
    }

    /** Appends a sibling. */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** Appends a literal. */
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    /** Sets the style. */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** Lays a style over the current one: what it sets wins. */
    public class_5250 method_27696(class_2583 style) {
        return method_10862(style.withParent(this.style));
    }

    /** Applies a formatting. */
    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_27706(formatting));
    }
}
