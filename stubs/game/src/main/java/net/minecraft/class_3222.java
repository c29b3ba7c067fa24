// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): what it receives is printed.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import hu.gardalin.stubs.Console;
import java.util.UUID;

public class class_3222 implements class_2165 {
    private final GameProfile profile;
    public final class_3244 field_13987 = new class_3244(this);

    public class_3222(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() { return profile; }
    public UUID method_5667() { return profile.id(); }
    public String method_5845() { return profile.id().toString(); }
    public String method_74861() { return profile.name(); }
    public class_243 method_73189() { return new class_243(0.5, 64, 0.5); }

    /** A message to this player. */
    public void method_64398(class_2561 message) {
        // Printed rather than sent to a client.
        Console.show("[to " + profile.name() + "]", message);
    }

    public void method_43496(class_2561 message) { method_64398(message); }
    /**
     * Always true here; the game follows its sendCommandFeedback rule.
     */
    public boolean method_9200() { return true; }
    public boolean method_9202() { return true; }
    public boolean method_9201() { return false; }
}
