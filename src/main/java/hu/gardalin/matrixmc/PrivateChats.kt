/*
 * Keeps track of which Matrix room holds the private chat between a Matrix user and a player, in
 * chats rows keyed by mxid and uuid. sendPM uses that record to relay player messages. It creates
 * and stores the room the first time it is needed.
 */
package hu.gardalin.matrixmc

import hu.gardalin.matrixmc.MatrixMinecraftBridge.config
import hu.gardalin.matrixmc.MatrixMinecraftBridge.db
import hu.gardalin.matrixmc.MatrixMinecraftBridge.mxClient
import net.minecraft.class_2561

object PrivateChats {

    fun getChat(mxid: String, uuid: String) : String? {
        return db.query("SELECT room_id FROM chats WHERE mxid = ? AND uuid = ?", mxid, uuid).getString(1)
    }

    fun getUUID(mxid: String, roomId: String): String? {
        return db.query("SELECT uuid FROM chats WHERE mxid = ? AND room_id = ?", mxid, roomId).getString(1)
    }

    // sends a player's message to a Matrix user, creating the private room on first use
    fun sendPM(uuid: String, mxid: String, msg: class_2561) {
        var room = getChat(mxid, uuid)

        if (room == null) {
            // If room creation returns null, the message is dropped and no row is stored, so the
            // next call tries again.
            room = mxClient.createPM(mxid, "@${config.prefix}_${uuid}:${config.server_name}") ?: return
            // Values are inserted in mxid, uuid, room id order and rely on the table's column
            // order.
            db.execute("INSERT INTO chats VALUES (?, ?, ?)", mxid, uuid, room)
        }
        val txt = msg.string
        val html = Convert.componentToHtml(msg)
        // The sender ID is built the same way as for createPM; for example, prefix mc and server
        // name s give @mc_<uuid>:s.
        mxClient.sendHtmlMessage(room, txt, html, "@${config.prefix}_${uuid}:${config.server_name}")
    }
}
