// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): what is sent is printed.
package net.minecraft;

import java.util.Collection;

public class class_634 {
    private final Collection<class_640> players;

    public class_634(Collection<class_640> players) {
        this.players = players;
    }

    /** Sends a chat message. */
    public void method_45729(String message) {
        System.out.println("[chat sent] " + message);
    }

    /** Sends a command. */
    public void method_45730(String command) {
        System.out.println("[command sent] /" + command);
    }

    public Collection<class_640> method_2880() {
        return players;
    }
}
