/*
 * Sends chat and commands to a server and looks up players, all through the player's own client
 * connection. Outgoing messages go out as chat, commands go out as commands, and profile lookups
 * scan the connection's player list. Every method except stop and pling checks
 * ClientMain.connected first and then treats the connection as non-null, so a disconnected client
 * sends nothing and finds nobody.
 */
package hu.gardalin.matrixmc

import com.mojang.authlib.GameProfile
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import java.util.UUID

/**
 * Implementation of To-Minecraft functions for the Client
 */
@Environment(EnvType.CLIENT)
object ClientToMinecraft : ToMinecraft {
    override fun sendMessage(mxid: String, displayname: String, text: String) {
        // The mxid is ignored; the line reads "displayname: text", e.g. "Alice: hi", and is sent
        // through the component overload below.
        val msg = class_2561.method_43473().method_27693(displayname).method_27693(": ")
            .method_27693(text)
        this.sendMessage(msg)
    }

    override fun sendMessage(msg: class_2561) {
        // Every method here is a no-op or returns empty/null while ClientMain.connected is false,
        // since no connection is assumed then.
        if (ClientMain.connected) {
            val connection = ClientMain.minecraft.method_1562()!!
            connection.method_45729(msg.string)
        }
    }

    override fun getProfile(name: String): GameProfile? {
        if (ClientMain.connected) {
            val connection = ClientMain.minecraft.method_1562()!!
            // Returns the first entry whose profile name matches exactly, case included, or null
            // once the list is exhausted.
            for (p in connection.method_2880()) if (p.method_2966().name() == name) return p.method_2966()
        }
        return null
    }

    override fun getProfile(uuid: UUID): GameProfile? {
        if (ClientMain.connected) {
            val connection = ClientMain.minecraft.method_1562()!!
            for (p in connection.method_2880())
                if (p.method_2966().id() == uuid)
                    return p.method_2966()
        }
        return null
    }

    override fun runCommand(mxid: String, cmd: String) {
        if (ClientMain.connected) {
            val connection = ClientMain.minecraft.method_1562()!!
            connection.method_45730(cmd)
        }
    }

    override fun sendPM(uuid: UUID, msg: class_2561) {
        // Does nothing when the uuid is not in the player list; otherwise the styled message is
        // flattened to plain text and sent as a msg command.
        getProfile(uuid)?.name()?.let {
            runCommand("", "msg $it ${msg.string}")
        }
    }

    override fun isOnline(uuid: UUID): Boolean {
        return getProfile(uuid) != null
    }

    override fun playerList(): List<GameProfile> {
        if (!ClientMain.connected) return listOf()
        val connection = ClientMain.minecraft.method_1562()!!
        return connection.method_2880().map { it.method_2966() }
    }

    override fun pling(uuid: UUID) {}
    override fun stop() {
        ClientMain.minecraft.method_1592()
    }
}
