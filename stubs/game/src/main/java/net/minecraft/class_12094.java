// Stand-in for Minecraft's permission level (intermediary class_12094).
package net.minecraft;

public record class_12094(int level) {
    /** Everyone. */
    public static final class_12094 field_63196 = new class_12094(0);
    /** Admins. */
    public static final class_12094 field_63199 = new class_12094(3);

    public static class_12094 method_75027(int level) {
        return new class_12094(Math.max(0, Math.min(4, level)));
    }

    public int method_75026() {
        return level;
    }
}
