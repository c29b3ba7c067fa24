// Stand-in for the optional chat mod: fired for each player message with its id and the id it replies to (-1 for none).
package hu.gardalin.chat;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public interface ChatCallback {
    Event<ChatCallback> EVENT = new Event<>(ls -> (p, m, id, r) -> ls.forEach(l -> l.onChat(p, m, id, r)));

    void onChat(class_3222 player, class_2561 message, int id, int replyTo);
}
