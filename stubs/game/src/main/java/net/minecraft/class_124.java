// Stand-in for Minecraft's Formatting (intermediary class_124): the two the mod uses.
package net.minecraft;

public enum class_124 {
    /** Gray. */
    field_1080(class_5251.method_27719("gray").getOrThrow()),
    /** Strikethrough. */
    field_1055(null);

    public final class_5251 color;

    class_124(class_5251 color) {
        this.color = color;
    }
}
