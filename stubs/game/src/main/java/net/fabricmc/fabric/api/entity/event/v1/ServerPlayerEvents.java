// Stand-in for Fabric API's ServerPlayerEvents: joining and leaving.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;

public final class ServerPlayerEvents {
    public static final Event<Join> JOIN = new Event<>(ls -> p -> ls.forEach(l -> l.onJoin(p)));
    public static final Event<Leave> LEAVE = new Event<>(ls -> p -> ls.forEach(l -> l.onLeave(p)));

    public interface Join {
        void onJoin(class_3222 player);
    }

    public interface Leave {
        void onLeave(class_3222 player);
    }
}
