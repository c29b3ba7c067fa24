// Stand-in for Minecraft's TextColor (intermediary class_5251).
package net.minecraft;

import com.mojang.serialization.DataResult;
import java.util.Map;

public record class_5251(int rgb) {
    private static final Map<String, Integer> NAMES = Map.ofEntries(Map.entry("black", 0x000000),
        Map.entry("dark_blue", 0x0000AA), Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA),
        Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA), Map.entry("gold", 0xFFAA00),
        Map.entry("gray", 0xAAAAAA), Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
        Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF), Map.entry("red", 0xFF5555),
        Map.entry("light_purple", 0xFF55FF), Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

    /** Parses "#RRGGBB" or the name of a chat colour. */
    public static DataResult<class_5251> method_27719(String name) {
        // Exactly six hex digits here; the game takes any hex number up to 0xFFFFFF after the #,
        // so #FFF reads as 0x000FFF.
        if (name.matches("#[0-9a-fA-F]{6}")) return DataResult.success(new class_5251(Integer.parseInt(name.substring(1), 16)));
        Integer rgb = NAMES.get(name);
        return rgb != null ? DataResult.success(new class_5251(rgb)) : DataResult.error("Invalid color name: " + name);
    }

    /** "#RRGGBB". */
    public String method_27723() {
        return String.format("#%06X", rgb);
    }
}
