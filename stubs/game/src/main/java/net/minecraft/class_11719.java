// Stand-in for Minecraft's font description (intermediary class_11719): a font by its identifier.
package net.minecraft;

public interface class_11719 {
    record class_11721(class_2960 id) implements class_11719 {
    }
}
