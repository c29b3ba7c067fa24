/*
 * Declares what the bridge needs from the Minecraft side, so Matrix-handling code can send chat,
 * private messages and sounds, look up players and run commands. ServerToMinecraft implements it.
 */
package hu.gardalin.matrixmc

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.class_2561

interface ToMinecraft {

    /**
     * Takes the name and text separately and leaves the formatting to the implementation.
     */
    fun sendMessage(mxid: String, displayname: String, text: String)

    fun sendMessage(msg: class_2561)

    fun sendPM(uuid: UUID, msg: class_2561)

    fun getProfile(name: String) : GameProfile?

    fun getProfile(uuid: UUID) : GameProfile?

    fun playerList() : List<GameProfile>

    fun runCommand(mxid: String, cmd: String)

    fun isOnline(uuid: UUID) : Boolean

    fun pling(uuid: UUID)

    fun stop()
}
