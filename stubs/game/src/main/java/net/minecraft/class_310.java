// Stand-in for Minecraft's MinecraftClient (intermediary class_310).
package net.minecraft;

public class class_310 {
    /** The connection, while there is one. */
    public volatile class_634 handler;

    public class_634 method_1562() {
        return handler;
    }

    /** Stops the client. */
    public void method_1592() {
        System.out.println("[client stopping]");
        // Exits the JVM at once; Minecraft only flags its main loop to stop.
        System.exit(0);
    }
}
