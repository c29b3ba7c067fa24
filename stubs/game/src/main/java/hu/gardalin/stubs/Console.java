// Part of the game stand-in: prints what the game would show, a text with its styles beside it.
package hu.gardalin.stubs;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;

public final class Console {
    public static void show(String who, class_2561 text) {
        System.out.println(who + " " + describe(text));
    }

    /** The plain text, then [piece: style, ...] for each styled piece. */
    public static String describe(class_2561 text) {
        StringBuilder out = new StringBuilder(text.getString());
        for (class_2561 piece : text.method_44746()) {
            class_2583 s = piece.method_10866();
            List<String> tags = new ArrayList<>();
            if (s.method_10984()) tags.add("bold");
            if (s.method_10966()) tags.add("italic");
            if (s.method_10965()) tags.add("underlined");
            if (s.method_10986()) tags.add("strikethrough");
            if (s.method_10987()) tags.add("obfuscated");
            if (s.method_10973() != null) tags.add("color=" + s.method_10973().method_27723());
            if (s.method_10969() instanceof class_2568.class_10613 hover) tags.add("hover=\"" + describe(hover.comp_3510()) + "\"");
            if (s.method_10970() instanceof class_2558.class_10608 url) tags.add("click=open_url:" + url.comp_3505());
            if (s.method_10970() instanceof class_2558.class_10610 command) tags.add("click=suggest_command:" + command.command());
            if (!s.method_27708().equals(class_2583.DEFAULT_FONT)) tags.add("font=" + ((net.minecraft.class_11719.class_11721) s.method_27708()).id());
            if (!tags.isEmpty()) out.append("  [").append(piece.getString()).append(": ").append(String.join(", ", tags)).append("]");
        }
        return out.toString();
    }
}
