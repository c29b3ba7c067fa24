// Stand-in for the optional chat mod: chat messages with ids, counting up from one, and replies.
package hu.gardalin.chat;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class Chat {
    static MinecraftServer server;
    private static final AtomicInteger lastId = new AtomicInteger();

    /** Shows a message to every player with its new id, and returns the id. */
    public static int sendChat(class_2561 message, int replyTo) {
        int id = lastId.incrementAndGet();
        class_2561 shown = class_2561.method_43470("#" + id + (replyTo == -1 ? " " : " (reply to #" + replyTo + ") ")).method_10852(message);
        for (class_3222 player : server.method_3760().method_14571()) player.method_64398(shown);
        return id;
    }

    /** A player's chat line; ">N text" replies to message N. */
    public static void receive(class_3222 player, String line) {
        int replyTo = -1;
        if (line.matches(">\\d+ .*")) {
            replyTo = Integer.parseInt(line.substring(1, line.indexOf(' ')));
            line = line.substring(line.indexOf(' ') + 1);
        }
        int id = sendChat(class_2561.method_43470("<" + player.method_74861() + "> " + line), replyTo);
        ChatCallback.EVENT.invoker().onChat(player, class_2561.method_43470(line), id, replyTo);
    }
}
