/*
 * Handles incoming Matrix events for the bridge, using the shared config, database, Matrix client
 * and Minecraft access held by MatrixMinecraftBridge. memberEvent refreshes a user's cached
 * profile. On invites it lets the bot or a player's puppet join: the first bot invite makes that
 * room the portal, later bot invites create management rooms, and puppet invites become private
 * chats stored in the chats table. roomMessageEvent ignores the bridge's own users and picks a
 * display rule for the sender. It then routes by room: the sender's management room runs commands,
 * the portal room becomes a styled chat line in Minecraft, and any other room is treated as a
 * private message to one player, delivered at once or queued for later.
 */
package hu.gardalin.matrixmc

import com.fleeksoft.ksoup.Ksoup
import hu.gardalin.chat.Chat
import hu.gardalin.matrix.ClientEvent
import hu.gardalin.matrix.RoomMemberContent
import hu.gardalin.matrix.RoomMessageContent
import hu.gardalin.matrixmc.MatrixMinecraftBridge.appservice
import hu.gardalin.matrixmc.MatrixMinecraftBridge.config
import hu.gardalin.matrixmc.MatrixMinecraftBridge.db
import hu.gardalin.matrixmc.MatrixMinecraftBridge.mxClient
import hu.gardalin.matrixmc.MatrixMinecraftBridge.offlineMessages
import hu.gardalin.matrixmc.MatrixMinecraftBridge.rules
import hu.gardalin.matrixmc.MatrixMinecraftBridge.toMinecraft
import hu.gardalin.matrixmc.ServerMain.useChatMod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import java.util.UUID

object MxEvents {
    fun memberEvent(event: ClientEvent) {
        // The affected user's mxid comes from state_key; a missing one throws here.
        val mxid = event.state_key!!
        // The entry is removed before getProfile, so that lookup cannot return the entry cached
        // before this membership change.
        mxClient.profileCache.remove(mxid)
        mxClient.getProfile(mxid)
        val data = Json.decodeFromJsonElement<RoomMemberContent>(event.content)
        // Only invites go further; other membership changes just refresh the profile.
        if (data.membership == "invite") {
            // the bridge bot was invited: first room becomes the portal, later ones management rooms
            if ((mxid == "@${config.prefix}bot:${config.server_name}") || (!appservice && mxid == "@${config.prefix}:${config.server_name}")) {
                mxClient.joinRoom(event.room_id, mxid)
                val row = db.query("SELECT v FROM meta WHERE k = 'portal_room_id'")
                // A stored portal id means the portal already exists, so this room is registered
                // as the inviter's management room.
                if (row.getString(1) != null) {
                    ManagementRoom.addMxid(event.sender, event.room_id)
                    mxClient.sendBotMessage(event.room_id, "send commands here")
                } else {
                    mxClient.sendRoomMessage(event.room_id, "room bridged to minecraft", mxid, "m.notice")
                    // Once this row exists, every later bot invite takes the management branch
                    // above.
                    db.execute("INSERT INTO meta VALUES ('portal_room_id', ?)", event.room_id)
                    for (player in toMinecraft.playerList()) {
                        // Puppet ids embed the player UUID, for example "@mc_<uuid>:example.org",
                        // the form that the puppet branch and the mention handling strip back to a
                        // UUID.
                        val puppet = "@${config.prefix}_${player.id()}:${config.server_name}"
                        mxClient.setDisplayname(puppet, player.name())
                        mxClient.invite(event.room_id, puppet)
                    }
                }
            } else if (appservice && mxid.startsWith("@${config.prefix}_") && mxid.endsWith(":${config.server_name}")) {
                // a player's puppet was invited (puppets and private chats exist only as an appservice):
                // set up a private chat
                val uuid = mxid.removePrefix("@${config.prefix}_").removeSuffix(":${config.server_name}")
                // UUID.fromString throws on a local part that is not a UUID; an unknown player
                // returns before the puppet joins.
                val player = toMinecraft.getProfile(UUID.fromString(uuid)) ?: return
                mxClient.setDisplayname(mxid, player.name())
                mxClient.joinRoom(event.room_id, mxid)
                // Invites sent by the bot itself, such as the portal's puppet invites, stop after
                // joining, so they create no chat row.
                if (event.sender == "@${config.prefix}bot:${config.server_name}") return
                val dm_room_id = PrivateChats.getChat(event.sender, uuid)
                // This keeps one chat per sender and player: the puppet links the old room,
                // re-invites the sender there and leaves the new room.
                if (dm_room_id != null) {
                    mxClient.sendRoomMessage(event.room_id, "we already have a room at http://matrix.to/#/$dm_room_id", mxid, "m.notice")
                    mxClient.invite(dm_room_id, event.sender, mxid)
                    mxClient.leaveRoom(event.room_id, mxid)
                    return
                }
                // The row is (sender mxid, player uuid, room id), the pair that PrivateChats
                // lookups resolve.
                db.execute("INSERT INTO chats VALUES (?, ?, ?)", event.sender, uuid, event.room_id)
            }
        }
    }

    fun roomMessageEvent(event: ClientEvent) {
        val data = Json.decodeFromJsonElement<RoomMessageContent>(event.content)
        val msgtype = data.msgtype
        // Any sender whose mxid starts with the prefix on this server, including the bot and every
        // puppet, is skipped, so bridged messages are not echoed back.
        if (event.sender.startsWith("@${config.prefix}") && event.sender.endsWith(":${config.server_name}")) return
        val profile = mxClient.getProfile(event.sender)
        // Without a displayname the raw mxid is shown.
        val disp = profile["displayname"]?.jsonPrimitive?.content ?: event.sender
        val body = data.body

        // The default is a freshly compiled MxidRule; the loop stops at the first rule whose regex
        // matches the whole sender mxid and uses its copy.
        var rule = MxidRule().compile()
        for (r in rules) {
            if (r.regex.matches(event.sender)) { rule = r.copy(); break }
        }
        // name_hover "mxid" shows the sender's id; otherwise a profile field of that name supplies
        // the hover, as text or as a ", "-joined array.
        if (rule.original.name_hover == "mxid") {
            rule.name_hover = class_2561.method_43470(event.sender)
        }
        if (profile.contains(rule.original.name_hover)) {
            val obj = profile[rule.original.name_hover]!!
            if (obj is JsonPrimitive) {
                rule.name_hover = class_2561.method_43470(obj.content)
            } else if (obj is JsonArray) {
                rule.name_hover = class_2561.method_43470(obj.joinToString(", "))
            }
        }

        // Only the management room stored for this same sender counts; another user's management
        // room falls through to later branches.
        if (event.room_id == db.query("SELECT room_id FROM matrix_ops WHERE mxid = ?", event.sender).getString(1)) {
            // message in management room
            if (msgtype == "m.notice") return
            if (!rule.cmd_allowed) return
            ManagementRoom.command(event)
        } else if (event.room_id == db.query("SELECT v FROM meta WHERE k = 'portal_room_id'").getString(1)) {
            // message in group chat
            var mxidStyle = class_2583.field_24360.method_10949(class_2568.class_10613(rule.name_hover))
            if (rule.pm_allowed) {
                mxidStyle = mxidStyle.method_10958(class_2558.class_10610("/mxmsg \"${event.sender}\" "))
            }
            val name = class_2561.method_43470(disp).method_27696(mxidStyle)
            // When the format is HTML, formatted_body must be present (it is asserted non-null);
            // it is parsed and converted, otherwise the plain body is used.
            val component = if (data.format == "org.matrix.custom.html") Convert.htmlToComponent(Ksoup.parse(data.formatted_body!!).body()) else class_2561.method_43470(body)
            // Layouts: notices get "prefix name: text" with an extra style flag, emotes get
            // "prefix name text" (for example "Alice waves"), and everything else gets "prefix
            // name: text".
            val msg = if (msgtype == "m.notice") {
                rule.prefix.method_27661().method_10852(name).method_27693(": ").method_10852(component.method_27696(class_2583.field_24360.method_10978(true)))
            } else if (msgtype == "m.emote") {
                rule.prefix.method_27661().method_10852(name).method_27693(" ").method_10852(component)
            } else {
                rule.prefix.method_27661().method_10852(name).method_27693(": ").method_10852(component)
            }
            // With the chat mod, each Matrix event id is stored against the chat message id, so
            // later Matrix replies can target it.
            if (useChatMod) {
                val replyTo = event.content.get("m.relates_to")?.jsonObject?.get("m.in_reply_to")?.jsonObject?.get("event_id")?.jsonPrimitive?.content
                val msgId = if (replyTo == null) {
                    Chat.sendChat(msg, -1)
                } else {
                    var replyId = db.query("SELECT msg_id FROM messages WHERE event_id = ?", replyTo).getInt(1)
                    // A lookup result of 0 is treated as an unknown event and becomes -1, the same
                    // value used when there is no reply.
                    if (replyId == 0) replyId = -1
                    Chat.sendChat(msg, replyId)
                }
                db.execute("INSERT INTO messages VALUES ($msgId, ?)", event.event_id)
            } else {
                toMinecraft.sendMessage(msg)
            }
            // Only mentions of puppets on this server ping the matching player; a mention list
            // without user_ids ends the handler.
            if (event.content.contains("m.mentions")) {
                val mentions = event.content["m.mentions"]!!.jsonObject["user_ids"]?.jsonArray ?: return
                for (mention in mentions) {
                    val mxid = mention.jsonPrimitive.content
                    if (mxid.startsWith("@${config.prefix}_") && mxid.endsWith(":${config.server_name}")) {
                        val uuid = UUID.fromString(mxid.removePrefix("@${config.prefix}_").removeSuffix(":${config.server_name}"))
                        toMinecraft.pling(uuid)
                    }
                }
            }
        } else {
            // private message from matrix
            if (!appservice) return
            if (!rule.pm_allowed) return
            // The room must be a stored chat of this sender; its player UUID is the receiver.
            val receiver = PrivateChats.getUUID(event.sender, event.room_id) ?: return
            val uuid = UUID.fromString(receiver)
            val name = class_2561.method_43470(disp).method_27696(
                class_2583.field_24360.method_10949(class_2568.class_10613(class_2561.method_43470(event.sender))).method_10958(class_2558.class_10610("/mxmsg \"${event.sender}\" ")))
            val component = if (data.format == "org.matrix.custom.html") Convert.htmlToComponent(Ksoup.parse(data.formatted_body!!).body()) else class_2561.method_43470(body)
            // The line starts with "From " followed by the rule prefix, so private messages read
            // differently from portal chat.
            val prefix = class_2561.method_43470("From ").method_10852(rule.prefix).method_27696(class_2583.field_24360.method_10977(class_124.field_1080))
            val msg = if (msgtype == "m.notice") {
                prefix.method_10852(name).method_27693(": ").method_10852(component.method_27696(class_2583.field_24360.method_10978(true)))
            } else if (msgtype == "m.emote") {
                prefix.method_10852(name).method_27693(" ").method_10852(component)
            } else {
                prefix.method_10852(name).method_27693(": ").method_10852(component)
            }
            // Online players get the message and a ping; offline ones have (uuid, message)
            // appended to offlineMessages in arrival order.
            if (toMinecraft.isOnline(uuid)) {
                toMinecraft.sendPM(uuid, msg)
                toMinecraft.pling(uuid)
            } else {
                offlineMessages.addLast(Pair(uuid, msg))
            }
        }
    }
}
