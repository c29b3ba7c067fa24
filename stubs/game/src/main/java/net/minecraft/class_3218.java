// Stand-in for Minecraft's ServerWorld (intermediary class_3218): its spawn point.
package net.minecraft;

public class class_3218 {
    public class_2382 method_74897() {
        // A fixed spawn here; Minecraft returns the world's stored spawn point.
        return new class_2382(0, 64, 0);
    }
}
