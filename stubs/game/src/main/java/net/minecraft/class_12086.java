// Stand-in for Minecraft's leveled permissions (intermediary class_12086): allows every level up to its own.
package net.minecraft;

public record class_12086(class_12094 level) implements class_12096 {
    public static class_12086 method_75010(class_12094 level) {
        return new class_12086(level);
    }

    public boolean allows(class_12094 other) {
        return level.method_75026() >= other.method_75026();
    }
}
