// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): a sent sound is printed.
package net.minecraft;

public class class_3244 {
    private final class_3222 player;

    public class_3244(class_3222 player) {
        this.player = player;
    }

    public void method_14364(class_2767 packet) {
        System.out.println("[sound to " + player.method_74861() + "] " + packet.sound().value().id());
    }
}
