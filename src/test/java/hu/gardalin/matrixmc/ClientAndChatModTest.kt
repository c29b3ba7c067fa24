/*
 * Runs the bridge end to end in two more setups: the ClientLauncher game with appservice off, and
 * a server with the chat mod jar added. Game lines go in with send and are read with expect, and
 * results on Matrix are looked for in the events alice has synced.
 */
package hu.gardalin.matrixmc

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientAndChatModTest {
    @Test
    fun clientCommands(): Unit = World(appservice = false, client = true).use { w ->
        w.game.send("/cmx rules")
        w.game.expect("[feedback] 2 rules:")
        w.game.expect("[feedback] [m] @.*:localhost  [[m]: hover=\"Matrix\"]  [@.*:localhost: hover=\"mxid\"]")
        w.game.send("/cmatrix reload")
        w.game.expect("[feedback] Reloaded config!")
        w.config.delete()
        w.game.send("/cmx reload")
        w.game.expect("[error] Failed to reload!")
    }

    @Test
    fun clientBridgesChatAndCommands(): Unit = World(appservice = false, client = true).use { w ->
        val portal = w.portal()
        w.game.send("connect Steve Alex")
        w.game.send("actionbar secret")
        w.game.send("chat <Alex> hi")
        // With appservice off, bridged chat comes from the plain @mc:localhost account, not from a
        // puppet.
        assertEquals("@mc:localhost", w.awaitBody("<Alex> hi").second["sender"]!!.jsonPrimitive.content)
        w.game.send("game Alex joined the game")
        w.awaitBody("Alex joined the game")
        // The action-bar text must not reach Matrix at all.
        assertTrue(w.seen.none { it.second.toString().contains("secret") })
        w.say(portal, "hello client")
        w.game.expect("[chat sent] [m] alice: hello client")
        val room = w.createRoom(w.bot, "private_chat")
        w.awaitBody("send commands here")
        // In the bot's private room, text is run as a game command with a slash added.
        w.say(room, "gamemode creative")
        w.game.expect("[command sent] /gamemode creative")
        w.game.send("disconnect")
        // The pauses place gone between the disconnect and the reconnect, so the last check shows
        // that gone is not delivered afterwards.
        Thread.sleep(1000)
        w.say(portal, "gone")
        Thread.sleep(1500)
        w.game.send("connect Steve")
        w.say(portal, "back")
        assertTrue(w.game.expect("[chat sent] [m] alice: back").none { "gone" in it })
    }

    @Test
    fun chatModCarriesIdsAndReplies(): Unit = World(chat = true).use { w ->
        val portal = w.portal()
        w.game.send("join Steve")
        w.await { it["state_key"]?.jsonPrimitive?.content == puppet("Steve") }
        w.game.send("Steve: hello")
        // The chat mod counts from 1: Steve's line is #1 and alice's portal message is #2.
        w.game.expect("[to Steve] #1 <Steve> hello")
        val hello = w.awaitBody("hello").second["event_id"]!!.jsonPrimitive.content
        val fromMatrix = w.say(portal, "from matrix")
        w.game.expect("[to Steve] #2 [m] alice: from matrix")
        Thread.sleep(1000)
        w.game.send("Steve: >2 a reply")
        // A >2 prefix replies to #2, and that reaches Matrix as m.in_reply_to alice's event.
        w.game.expect("[to Steve] #3 (reply to #2) <Steve> a reply")
        val reply = w.awaitBody("a reply").second
        assertEquals(puppet("Steve"), reply["sender"]!!.jsonPrimitive.content)
        assertEquals(fromMatrix, reply["content"]!!.jsonObject["m.relates_to"]!!.jsonObject["m.in_reply_to"]!!.jsonObject["event_id"]!!.jsonPrimitive.content)
        w.send("alice-token", portal, """{"msgtype": "m.text", "body": "answer", "m.relates_to": {"m.in_reply_to": {"event_id": "$hello"}}}""")
        // A Matrix reply to hello's event comes back as a reply to #1.
        w.game.expect("[to Steve] #4 (reply to #1) [m] alice: answer")
    }
}
