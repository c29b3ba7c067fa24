// Stand-in for Minecraft's permission predicate (intermediary class_12096).
package net.minecraft;

public interface class_12096 {
    boolean allows(class_12094 level);
}
