/*
 * Connects a Fabric dedicated server's chat and player events to a Matrix portal room through
 * MatrixMinecraftBridge. When the server starts, it stores the server and initialises the bridge.
 * Chat, join and leave events then go to message, reply, join and leave, which read the portal
 * room id from the meta table. In appservice mode they act as a per-player puppet user; otherwise
 * they send per-message-profile or bot messages. If the chat mod is present, each chat mod message
 * id is stored against its Matrix event id so later replies can be threaded. The /mxmsg, /mxop,
 * /mxdeop, /mx and /matrix commands are registered as well.
 */
package hu.gardalin.matrixmc

import com.mojang.brigadier.arguments.StringArgumentType
import hu.gardalin.chat.ChatCallback
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.api.DedicatedServerModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents
import net.minecraft.class_124
import net.minecraft.class_2170
import net.minecraft.class_2172
import net.minecraft.class_2196
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.server.MinecraftServer
import java.util.UUID

object ServerMain: DedicatedServerModInitializer {
    /**
     * Assigned in the SERVER_STARTING handler; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var minecraft: MinecraftServer
    /**
     * Set once in onInitializeServer from classExists and read by nothing else in this file.
     */
    var useChatMod = false
    fun message(uuid: UUID, name: String, text: String, html: String? = null): String? {
        val room = MatrixMinecraftBridge.db.query("SELECT v FROM meta WHERE k = 'portal_room_id'").getString(1) ?: return null
        val mxid = "@" + MatrixMinecraftBridge.config.prefix + "_" + uuid  + ":" + MatrixMinecraftBridge.config.server_name
        return if (MatrixMinecraftBridge.appservice) if (html == null) MatrixMinecraftBridge.mxClient.sendRoomMessage(room, text, mxid)
        else MatrixMinecraftBridge.mxClient.sendHtmlMessage(room, text, html, mxid)
        else {
            // Without an appservice the player is represented through a per-message profile
            if (html == null) MatrixMinecraftBridge.mxClient.sendPMPMessage(room, text, text, uuid, name)
            else MatrixMinecraftBridge.mxClient.sendPMPMessage(room, text, html, uuid, name)
        }
    }
    /**
     * Same room lookup and mxid as message, but the new event is sent as a reply to the Matrix
     * event id `to`.
     */
    fun reply(uuid: UUID, name: String, to: String, text: String, html: String? = null): String? {
        val room = MatrixMinecraftBridge.db.query("SELECT v FROM meta WHERE k = 'portal_room_id'").getString(1) ?: return null
        val mxid = "@" + MatrixMinecraftBridge.config.prefix + "_" + uuid  + ":" + MatrixMinecraftBridge.config.server_name
        return if (MatrixMinecraftBridge.appservice) if (html == null) MatrixMinecraftBridge.mxClient.sendReply(room, text, mxid, to)
        else MatrixMinecraftBridge.mxClient.sendHtmlReply(room, text, html, mxid, to)
        else {
            if (html == null) MatrixMinecraftBridge.mxClient.sendPMPReply(room, text, text, uuid, name, to)
            else MatrixMinecraftBridge.mxClient.sendPMPReply(room, text, html, uuid, name, to)
        }
    }
    /**
     * In appservice mode, sets the puppet's display name and presence, delivers queued private
     * messages, then joins the room. Otherwise it only posts a bot notice.
     */
    fun join(uuid: UUID, name: String) {
        val room = MatrixMinecraftBridge.db.query("SELECT v FROM meta WHERE k = 'portal_room_id'").getString(1) ?: return
        if (MatrixMinecraftBridge.appservice) {
            val mxid = "@" + MatrixMinecraftBridge.config.prefix + "_" + uuid  + ":" + MatrixMinecraftBridge.config.server_name
            MatrixMinecraftBridge.mxClient.setDisplayname(mxid, name)
            MatrixMinecraftBridge.mxClient.setPresence(mxid, "online")
            // Deliver private messages that arrived while the player was offline
            MatrixMinecraftBridge.offlineMessages.parallelStream().filter { it.first == uuid }.forEachOrdered {
                // forEachOrdered keeps the queue's encounter order even on a parallel stream, so
                // the player gets queued messages in the order they arrived.
                MatrixMinecraftBridge.toMinecraft.sendPM(uuid, it.second)
                MatrixMinecraftBridge.toMinecraft.pling(uuid)
            }
            // Entries are removed after delivery so that the next join does not deliver them a
            // second time.
            MatrixMinecraftBridge.offlineMessages.removeAll { it.first == uuid }
            MatrixMinecraftBridge.mxClient.joinRoom(room, mxid)
        } else MatrixMinecraftBridge.mxClient.sendBotMessage(room, "$name joined")
    }
    /**
     * The reverse of join: the puppet leaves the room and then goes offline, or a bot notice is
     * posted.
     */
    fun leave(uuid: UUID, name: String) {
        val room = MatrixMinecraftBridge.db.query("SELECT v FROM meta WHERE k = 'portal_room_id'").getString(1) ?: return
        if (MatrixMinecraftBridge.appservice) {
            val mxid = "@" + MatrixMinecraftBridge.config.prefix + "_" + uuid  + ":" + MatrixMinecraftBridge.config.server_name
            MatrixMinecraftBridge.mxClient.leaveRoom(room, mxid)
            MatrixMinecraftBridge.mxClient.setPresence(mxid, "offline")
        } else MatrixMinecraftBridge.mxClient.sendBotMessage(room, "$name left")
    }
    override fun onInitializeServer() {
        ServerLifecycleEvents.SERVER_STARTING.register { server ->
            minecraft = server
            // The server is stored before the bridge is initialised, so minecraft is already set
            // when init runs.
            MatrixMinecraftBridge.init(ServerToMinecraft)
        }
        ServerLifecycleEvents.SERVER_STOPPING.register { server ->
            if (MatrixMinecraftBridge.appservice) MatrixMinecraftBridge.server.stop()
            MatrixMinecraftBridge.logger.info("as stopped")
        }
        // Vanilla chat is forwarded as plain text without html, and the returned event id is
        // dropped, so these messages cannot be replied to later.
        ServerMessageEvents.CHAT_MESSAGE.register { msg, p, _ -> message(msg.method_46292(), p.method_74861(), msg.method_44862()) }
        ServerPlayerEvents.JOIN.register { p -> join(p.method_5667(), p.method_74861()) }
        ServerPlayerEvents.LEAVE.register { p -> leave(p.method_5667(), p.method_74861()) }
        // The ChatCallback handler is registered only when the chat mod's class can be loaded.
        useChatMod = classExists("hu.gardalin.chat.Chat")
        if (useChatMod) {
            // replyTo == -1 means the message is not a reply and is sent with html from Convert.
            // Otherwise the stored event id is looked up. If none is found, the message falls back
            // to plain text; if one is found, it is sent as a reply without html.
            ChatCallback.EVENT.register { p, msg, id, replyTo ->
                val mxeid = if (replyTo == -1) message(p.method_5667(), p.method_74861(), msg.string, Convert.componentToHtml(msg))
                else {
                    val event = MatrixMinecraftBridge.db.query("SELECT event_id FROM messages WHERE msg_id = '$replyTo'")
                        .getString(1)
                    if (event == null) message(p.method_5667(), p.method_74861(), msg.string)
                    else reply(p.method_5667(), p.method_74861(), event, msg.string)
                }
                // Records chat mod id → Matrix event id for later reply lookups; mxeid is null
                // when no portal room is stored.
                MatrixMinecraftBridge.db.execute("INSERT INTO messages VALUES($id, ?)", mxeid)
            }
            MatrixMinecraftBridge.logger.info("connected to chat mod")
        }
        CommandRegistrationCallback.EVENT.register {dispatcher, _, _ ->
            val mxmsg = dispatcher.register(class_2170.method_9247("mxmsg")
            .then(class_2170.method_9244("mxid", StringArgumentType.string())
            .then(class_2170.method_9244("msg", class_2196.method_9340())
            .executes {
                // Private messages need the appservice, so the command returns 0 without it.
                if (!MatrixMinecraftBridge.appservice) {
                    it.source.method_9213(class_2561.method_43470("PMs disabled"))
                    return@executes 0
                }
                // Returns 0 when method_44023 yields null.
                val sender = it.source.method_44023() ?: return@executes 0
                val mxid = StringArgumentType.getString(it, "mxid")
                // The first rule whose regex matches the whole mxid wins. If no rule matches, a
                // default MxidRule is compiled and its pm_allowed decides.
                val rule = MatrixMinecraftBridge.rules.filter { it.regex.matches(mxid) }.firstOrNull() ?: MxidRule().compile()
                if (!rule.pm_allowed) {
                    it.source.method_9213(class_2561.method_43470("You cannot message that user"))
                    return@executes 0
                }
                val msg = class_2196.method_9339(it, "msg")
                // Uses the profile's displayname when present and falls back to the raw mxid.
                val name = MatrixMinecraftBridge.mxClient.getProfile(mxid)["displayname"]?.jsonPrimitive?.content ?: mxid
                PrivateChats.sendPM(sender.method_5845(), mxid, msg)
                    // Echoes the message to the sender: "To ", the rule prefix, and then the name.
                    // The name's style carries the mxid and the text /mxmsg "<mxid>" with a
                    // trailing space, followed by ": " and the message.
                    sender.method_64398(class_2561.method_43470("To ").method_10852(rule.prefix).method_27696(class_2583.field_24360.method_10977(class_124.field_1080))
                        .method_10852(class_2561.method_43470(name).method_27696(
                            class_2583.field_24360.method_10949(class_2568.class_10613(class_2561.method_43470(mxid))).method_10958(class_2558.class_10610("/mxmsg \"$mxid\" "))
                        )).method_27693(": ").method_10852(msg))
                return@executes 1
            }
        )))
            // Only sources that meet the requires check can run this. Suggestions are wrapped in
            // quotes because StringArgumentType.string() needs quoting for characters such as '@'
            // and ':' in an mxid.
            val mxop = dispatcher.register(class_2170.method_9247("mxop")
                .requires(class_2170.method_71774(class_2170.field_31840))
                .then(class_2170.method_9244("target", StringArgumentType.string())
                    .suggests { _, builder -> class_2172.method_9265(ManagementRoom.getMxids().map { "\"$it\"" }, builder) }
                    .executes { ManagementRoom.op(it) }))
            val mxdeop = dispatcher.register(class_2170.method_9247("mxdeop")
                .requires(class_2170.method_71774(class_2170.field_31840))
                .then(class_2170.method_9244("target", StringArgumentType.string())
                    .suggests { _, builder -> class_2172.method_9265(ManagementRoom.getOps().map { "\"$it\"" }, builder) }
                    .executes { ManagementRoom.deop(it) }))
            // The /mx subcommands msg, op and deop redirect to the standalone commands, so both
            // forms share one execution path.
            val cmd = dispatcher.register(class_2170.method_9247("mx")
            .then(class_2170.method_9247("msg").redirect(mxmsg))
            .then(class_2170.method_9247("op").redirect(mxop))
            .then(class_2170.method_9247("deop").redirect(mxdeop))
            .then(class_2170.method_9247("reload")
                .executes {
                    // loadConfig(false) returns whether the reload succeeded, and the command
                    // result follows it (1 or 0).
                    if (MatrixMinecraftBridge.loadConfig(false)) {
                        it.source.method_9226({ class_2561.method_43470("Reloaded config!") }, true)
                        return@executes 1
                    }
                    it.source.method_9213(class_2561.method_43470("Failed to reload!"))
                    return@executes 0
                }
            )
            .then(class_2170.method_9247("rules")
                .executes {
                    // Builds the header from the rule count. With 0 rules it shows "0 rules", with
                    // 1 rule "1 rule:", and with 3 rules "3 rules:".
                    it.source.method_45068(class_2561.method_43470(MatrixMinecraftBridge.rules.size.toString() + " rule" + (if (MatrixMinecraftBridge.rules.size == 1) "" else "s") + (if (MatrixMinecraftBridge.rules.isEmpty()) "" else ":")))
                    for (rule in MatrixMinecraftBridge.rules) {
                        // Each line starts from the rule's prefix and then appends the rule's
                        // source regex, whose style carries rule.name_hover.
                        val msg = rule.prefix.method_27661()
                        msg.method_10852(class_2561.method_43470(rule.original.regex).method_27696(class_2583.field_24360.method_10949(class_2568.class_10613(rule.name_hover))))
                        it.source.method_45068(msg)
                    }
                    // The command result is the number of rules listed.
                    MatrixMinecraftBridge.rules.size
                })
            )
            // /matrix is an alias that redirects to the /mx tree.
            dispatcher.register(class_2170.method_9247("matrix").redirect(cmd))
        }
        MatrixMinecraftBridge.logger.info("initialized")
    }
    /**
     * Only ClassNotFoundException is caught. Class.forName also initialises the class when it is
     * found.
     */
    fun classExists(c: String): Boolean {
        try {
            Class.forName(c)
            return true
        } catch (e: ClassNotFoundException) {
            return false
        }
    }
}
