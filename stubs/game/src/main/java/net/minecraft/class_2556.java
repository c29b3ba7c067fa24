// Stand-in for Minecraft's MessageType (intermediary class_2556) and its parameters.
package net.minecraft;

public class class_2556 {
    public record class_7602() {
    }
}
