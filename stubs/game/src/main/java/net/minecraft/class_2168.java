// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168).
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    public final class_2165 output;
    public final class_12096 permissions;
    public final String name;
    private final class_3222 player;

    public class_2168(class_2165 output, class_243 pos, class_241 rotation, class_3218 world, class_12096 permissions,
                      String name, class_2561 displayName, MinecraftServer server, class_3222 player) {
        this.output = output;
        this.permissions = permissions;
        this.name = name;
        this.player = player;
    }

    /** Feedback. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored here; the game also sends the feedback to operators when it is
        // set.
        if (output.method_9200()) output.method_43496(feedback.get());
    }

    /** A message. */
    public void method_45068(class_2561 message) {
        output.method_43496(message);
    }

    /** An error. */
    public void method_9213(class_2561 message) {
        // The error passes on as it is, where the game colours it red.
        if (output.method_9202()) output.method_43496(message);
    }

    /** The player, or null. */
    public class_3222 method_44023() {
        return player;
    }
}
