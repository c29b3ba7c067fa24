// Stand-in for Minecraft's Vec3d (intermediary class_243).
package net.minecraft;

public class class_243 {
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    /** The bottom centre of a block. */
    public static class_243 method_24954(class_2382 pos) {
        return new class_243(pos.x + 0.5, pos.y, pos.z + 0.5);
    }
}
