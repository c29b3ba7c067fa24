// Stand-in for Minecraft's dedicated server: players, commands, console output, and stopping.
package net.minecraft.server;

import hu.gardalin.stubs.Console;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_12086;
import net.minecraft.class_12094;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer implements class_2165 {
    private final class_3324 players = new class_3324();
    private final class_2170 commands = new class_2170();
    private final class_3218 world = new class_3218();

    public class_3324 method_3760() { return players; }
    public class_2170 method_3734() { return commands; }
    public class_3218 method_74944() { return world; }
    public class_3218 method_74945() { return world; }

    /** The console's command source, with every right. */
    public class_2168 method_3739() {
        return new class_2168(this, class_243.method_24954(world.method_74897()), class_241.field_1340, world,
            class_12086.method_75010(class_12094.method_75027(4)), "Server", class_2561.method_43470("Server"), this, null);
    }

    public void method_43496(class_2561 message) { Console.show("[console]", message); }
    public boolean method_9200() { return true; }
    public boolean method_9202() { return true; }
    public boolean method_9201() { return true; }

    /** Stops the server: SERVER_STOPPING, then the program ends. */
    public void method_3782() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        System.out.println("[server stopped]");
        // Ends the whole JVM here, with no saving of worlds or disconnecting of players.
        System.exit(0);
    }
}
