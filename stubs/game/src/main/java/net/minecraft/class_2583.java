// Stand-in for Minecraft's Style (intermediary class_2583): immutable; an unset value (null) is
// inherited from the parent.
package net.minecraft;

public record class_2583(Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                         class_5251 color, class_2558 click, class_2568 hover, class_11719 font) {
    /** The empty style. */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null, null);
    public static final class_11719 DEFAULT_FONT = new class_11719.class_11721(class_2960.method_60654("default"));

    public class_2583 withParent(class_2583 p) {
        return new class_2583(bold != null ? bold : p.bold, italic != null ? italic : p.italic,
            underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
            obfuscated != null ? obfuscated : p.obfuscated, color != null ? color : p.color,
            click != null ? click : p.click, hover != null ? hover : p.hover, font != null ? font : p.font);
    }

    public boolean method_10984() { return Boolean.TRUE.equals(bold); }
    public boolean method_10966() { return Boolean.TRUE.equals(italic); }
    public boolean method_10965() { return Boolean.TRUE.equals(underlined); }
    public boolean method_10986() { return Boolean.TRUE.equals(strikethrough); }
    public boolean method_10987() { return Boolean.TRUE.equals(obfuscated); }
    public class_5251 method_10973() { return color; }
    public class_2558 method_10970() { return click; }
    public class_2568 method_10969() { return hover; }
    public class_11719 method_27708() { return font != null ? font : DEFAULT_FONT; }

    public class_2583 method_10982(Boolean v) { return new class_2583(v, italic, underlined, strikethrough, obfuscated, color, click, hover, font); }
    public class_2583 method_10978(Boolean v) { return new class_2583(bold, v, underlined, strikethrough, obfuscated, color, click, hover, font); }
    public class_2583 method_30938(Boolean v) { return new class_2583(bold, italic, v, strikethrough, obfuscated, color, click, hover, font); }
    public class_2583 method_36140(Boolean v) { return new class_2583(bold, italic, underlined, v, obfuscated, color, click, hover, font); }
    public class_2583 method_36141(Boolean v) { return new class_2583(bold, italic, underlined, strikethrough, v, color, click, hover, font); }
    public class_2583 method_27703(class_5251 v) { return new class_2583(bold, italic, underlined, strikethrough, obfuscated, v, click, hover, font); }
    public class_2583 method_10958(class_2558 v) { return new class_2583(bold, italic, underlined, strikethrough, obfuscated, color, v, hover, font); }
    public class_2583 method_10949(class_2568 v) { return new class_2583(bold, italic, underlined, strikethrough, obfuscated, color, click, v, font); }
    public class_2583 method_27704(class_11719 v) { return new class_2583(bold, italic, underlined, strikethrough, obfuscated, color, click, hover, v); }

    /** The colour of a colour formatting. */
    public class_2583 method_10977(class_124 formatting) {
        return method_27703(formatting.color);
    }

    /** A colour formatting sets the colour, another one its modifier. */
    public class_2583 method_27706(class_124 formatting) {
        // Any formatting without a colour becomes strikethrough here; the game gives each modifier
        // its own flag and turns reset into the empty style.
        return formatting.color != null ? method_27703(formatting.color) : method_36140(true);
    }
}
