// Stand-in for Minecraft's SignedMessage (intermediary class_7471): sender and content.
package net.minecraft;

import java.util.UUID;

public record class_7471(UUID method_46292, String method_44862) {
}
