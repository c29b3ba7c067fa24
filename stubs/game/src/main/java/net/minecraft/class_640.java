// Stand-in for Minecraft's PlayerListEntry (intermediary class_640).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_640(GameProfile method_2966) {
}
