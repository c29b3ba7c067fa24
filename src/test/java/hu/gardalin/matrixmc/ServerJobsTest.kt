/*
 * End-to-end tests of the bridge on the server launcher, mostly in World's appservice setup. They
 * cover a first start without a config, rule listing and reload, the portal and management rooms
 * with operator commands, chat both ways, private messages, the appservice HTTP endpoints and the
 * plain-account mode. A restart stops the game and assigns w.start() to w.game, so the directory,
 * config and database carry over.
 */
package hu.gardalin.matrixmc

import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.http4k.client.JavaHttpClient
import org.http4k.core.Method
import org.http4k.core.Request
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerJobsTest {
    /**
     * Gives the string content of a member. It is null when the key is absent, and a non-primitive
     * value throws.
     */
    private fun field(event: kotlinx.serialization.json.JsonObject, key: String) = event[key]?.jsonPrimitive?.content

    @Test
    fun firstStartWritesConfigAndStops() {
        val dir = Files.createTempDirectory("first").toFile()
        // An empty directory means there is no config, so the launcher must write one and stop by
        // itself.
        Program("hu.gardalin.stubs.ServerLauncher", dir).use {
            it.expect("config missing, wrote default config")
            it.expect("[server stopped]")
        }
        val config = Json { allowComments = true }.parseToJsonElement(File(dir, "config/matrix-minecraft-bridge.json").readText()).jsonObject
        val secrets = listOf("as_token", "hs_token").map { config[it]!!.jsonPrimitive.content }
        // Both tokens must be generated: 40 or more characters each, neither one the literal
        // RANDOM, and not equal to each other.
        assertTrue(secrets.all { it.length >= 40 } && "RANDOM" !in secrets)
        assertNotEquals(secrets[0], secrets[1])
    }

    @Test
    fun rulesListedAndReloaded(): Unit = World().use { w ->
        for (command in listOf("/mx rules", "/matrix rules")) {
            w.game.send(command)
            w.game.expect("[console] 2 rules:")
            assertTrue(w.game.expect("[console] [b] @bob:localhost").last().contains("[@bob:localhost: hover=\"displayname\"]"))
            // The catch-all rule sets no prefix in RULES, yet it lists as [m] with hover Matrix.
            w.game.expect("[console] [m] @.*:localhost  [[m]: hover=\"Matrix\"]")
        }
        // Prepends a third rule by text replacement. This works because World writes "rules":
        // directly followed by RULES, whose text starts with [.
        w.config.writeText(w.config.readText().replace("\"rules\": [", "\"rules\": [{\"regex\": \"@c:.*\", \"prefix\": \"[c]\"},"))
        w.game.send("/mx reload")
        w.game.expect("Reloaded config!")
        w.game.send("/mx rules")
        w.game.expect("[console] 3 rules:")
        w.config.delete()
        w.game.send("/matrix reload")
        w.game.expect("[console] Failed to reload!")
    }

    @Test
    fun portalAndManagementRooms(): Unit = World().use { w ->
        assertEquals("Minecraft bridge bot", field(w.matrix("alice-token", Method.GET, "profile/${w.bot}"), "displayname"))
        w.game.send("join Steve")
        val portal = w.portal()
        w.await { it["state_key"]?.jsonPrimitive?.content == puppet("Steve") && it["content"].toString().contains("\"membership\":\"join\",\"displayname\":\"Steve\"") }
        val room = w.createRoom(w.bot, "private_chat")
        // A private room with the bot becomes a management room and is greeted there.
        assertEquals(room, w.awaitBody("send commands here").first)
        // The text goes into JSON unescaped, so the body reads mxop "@alice:localhost". While
        // alice is not an operator, the room answers as it would for an unknown command.
        w.say(room, "mxop \\\"@alice:localhost\\\"")
        assertEquals(room, w.awaitBody("Unknown or incomplete command: mxop \"@alice:localhost\"").first)
        w.game.send("/mxop ?")
        w.game.expect("[suggestions] \"@alice:localhost\"")
        w.game.send("/mxop \"@nobody:localhost\"")
        w.game.expect("[console] That user does not exist")
        w.game.send("/mx op \"@alice:localhost\"")
        w.game.expect("Made @alice:localhost a server operator")
        w.game.send("stop")
        w.game.expect("[server stopped]")
        w.game = w.start()
        // After the restart mxdeop still suggests alice, so her operator status lasted beyond the
        // old game process.
        for (command in listOf("/mxop ?", "/mxdeop ?")) {
            w.game.send(command)
            assertEquals("[suggestions] \"@alice:localhost\"", w.game.expect("[suggestions]").last())
        }
        // This notice holds the same command. The count below allows only one deop reply, so a
        // notice must not run it.
        w.send("alice-token", room, """{"msgtype": "m.notice", "body": "mxdeop \"@alice:localhost\""}""")
        w.say(room, "mxdeop \\\"@alice:localhost\\\"")
        w.awaitBody("Made @alice:localhost no longer a server operator")
        w.game.send("/mxdeop ?")
        assertEquals("[suggestions] ", w.game.expect("[suggestions]").last())
        w.say(room, "mx rules")
        w.awaitBody("2 rules:")
        assertEquals(1, w.seen.count { field(it.second["content"]!!.jsonObject, "body")?.startsWith("Made @alice:localhost no") == true })
        // bob's rule sets cmd_allowed false, so his management room must get no rules listing.
        // Alex's join is awaited before the check.
        val bobs = w.createRoom(w.bot, "private_chat", "bob-token")
        w.say(bobs, "mx rules", "bob-token")
        w.game.send("join Alex")
        w.await { it["state_key"]?.jsonPrimitive?.content == puppet("Alex") }
        assertTrue(w.seen.none { it.first == bobs && field(it.second["content"]!!.jsonObject, "body") == "2 rules:" })
    }

    @Test
    fun chatBothWays(): Unit = World().use { w ->
        val portal = w.portal()
        w.game.send("join Steve")
        w.await { it["state_key"]?.jsonPrimitive?.content == puppet("Steve") }
        // Angle brackets in game chat reach Matrix as literal body text, sent by Steve's puppet.
        w.game.send("Steve: hello <matrix>")
        assertEquals(puppet("Steve"), field(w.awaitBody("hello <matrix>").second, "sender"))
        // formatted_body gives the bold x, and mentioning Steve's puppet plays a pling to him.
        w.send("alice-token", portal, """{"msgtype": "m.text", "body": "hi x", "format": "org.matrix.custom.html",
            "formatted_body": "hi <b>x</b>", "m.mentions": {"user_ids": ["${puppet("Steve")}"]}}""")
        val lines = w.game.expect("[to Steve] [m] alice: hi x")
        // alice's name carries her mxid as hover and a click that suggests a private message to
        // her.
        assertTrue(lines.last().endsWith("[alice: hover=\"@alice:localhost\", click=suggest_command:/mxmsg \"@alice:localhost\" ]  [x: bold]"))
        w.game.expect("[sound to Steve] minecraft:block.note_block.pling")
        // A notice shows in italic, and an emote shows as name and text with no colon.
        w.send("alice-token", portal, """{"msgtype": "m.notice", "body": "note"}""")
        assertTrue(w.game.expect("[to Steve] [m] alice: note").last().endsWith("[note: italic]"))
        w.send("alice-token", portal, """{"msgtype": "m.emote", "body": "waves"}""")
        w.game.expect("[to Steve] [m] alice waves")
        w.matrix("bob-token", Method.POST, "join/$portal")
        w.say(portal, "from bob", "bob-token")
        // bob's rule gives the [b] prefix, and name_hover displayname makes his display name the
        // hover.
        assertTrue(w.game.expect("[to Steve] [b] bob: from bob").last().contains("[bob: hover=\"bob\"]"))
        w.game.send("leave Steve")
        w.await { it["state_key"]?.jsonPrimitive?.content == puppet("Steve") && it["content"].toString().contains("leave") }
        w.game.send("join Alex")
        w.say(portal, "after")
        val after = w.game.expect("[to Alex] [m] alice: after")
        // Nothing earlier is replayed to Alex on joining, and nothing goes to Steve after he has
        // left.
        assertTrue(after.none { "room bridged" in it || "hello <matrix>" in it || "[to Steve]" in it })
    }

    @Test
    fun privateMessages(): Unit = World().use { w ->
        val portal = w.portal()
        w.game.send("join Steve")
        w.game.send("Steve: /mxmsg \"@alice:localhost\" psst <b>")
        assertTrue(w.game.expect("[to Steve] To [m] alice: psst <b>").last().contains("click=suggest_command:/mxmsg \"@alice:localhost\" "))
        val (dm, _) = w.await { it["content"].toString().contains("\"is_direct\":true") }
        w.matrix("alice-token", Method.POST, "join/$dm")
        assertEquals(dm, w.awaitBody("psst <b>").first)
        w.say(dm, "hey")
        w.game.expect("[to Steve] From [m] alice: hey")
        w.game.expect("[sound to Steve]")
        w.game.send("Steve: /mx msg \"@bob:localhost\" hi")
        w.game.expect("[to Steve] You cannot message that user")
        w.game.send("leave Steve")
        w.await { it["state_key"]?.jsonPrimitive?.content == puppet("Steve") && it["content"].toString().contains("leave") }
        // Steve is offline when later is sent. The console marker is awaited before he rejoins,
        // and on joining he gets later.
        w.say(dm, "later")
        w.say(portal, "marker")
        w.game.expect("[console] [m] alice: marker")
        w.game.send("join Steve")
        w.game.expect("[to Steve] From [m] alice: later")
        w.game.expect("[sound to Steve]")
        w.game.send("join Alex")
        // A room alice opens with Alex's puppet carries private messages to Alex once the puppet
        // joins.
        val alexs = w.createRoom(puppet("Alex"), "private_chat")
        w.await { it["state_key"]?.jsonPrimitive?.content == puppet("Alex") && it["content"].toString().contains("\"join\"") }
        w.say(alexs, "yo")
        w.game.expect("[to Alex] From [m] alice: yo")
        val second = w.createRoom(puppet("Steve"), "private_chat")
        // A second private room with Steve's puppet only gets a reply pointing to the first one.
        assertEquals(second, w.awaitBody("we already have a room at http://matrix.to/#/$dm").first)
        w.await { it["state_key"]?.jsonPrimitive?.content == "@alice:localhost" && it["content"].toString().contains("invite") }
    }

    @Test
    fun appserviceApi(): Unit = World().use { w ->
        val http = JavaHttpClient()
        fun call(method: Method, path: String, token: String = "hs-token", body: String = "{}") =
            http(Request(method, "http://127.0.0.1:${w.asPort}/_matrix/app/v1/$path").header("Authorization", "Bearer $token").body(body))
        // Only the hs_token is accepted; the as_token and a wrong token get 401.
        assertEquals("{}", call(Method.POST, "ping").bodyString())
        assertEquals(401, call(Method.POST, "ping", "as-token").status.code)
        assertEquals(401, call(Method.PUT, "transactions/x", "wrong").status.code)
        // An unknown user gives 404 with M_UNRECOGNIZED.
        call(Method.GET, "users/@x:localhost").let {
            assertEquals(404, it.status.code)
            assertTrue(it.bodyString().contains("M_UNRECOGNIZED"))
        }
        // A transaction whose only event is an empty object gives 500.
        assertEquals(500, call(Method.PUT, "transactions/x", body = "{\"events\": [{}]}").status.code)
        w.game.send("stop")
        w.game.expect("as stopped")
        assertEquals(0, w.game.exitCode())
        // After stop, runCatching turns a refused connection into 503, so either a failed
        // connection or a server error passes.
        assertTrue(runCatching { call(Method.POST, "ping") }.map { it.status.code }.getOrDefault(503) >= 500)
    }

    @Test
    fun plainAccount(): Unit = World(appservice = false).use { w ->
        w.game.send("join Steve")
        val portal = w.portal()
        w.game.send("join Alex")
        w.awaitBody("Alex joined")
        w.game.send("Steve: hello")
        val hello = w.awaitBody("Steve: hello").second
        assertEquals("@mc:localhost", field(hello, "sender"))
        // The content also carries the player's uuid and name under a per-message profile key.
        assertTrue(hello["content"].toString().contains("\"com.beeper.per_message_profile\":{\"id\":\"${uuid("Steve")}\",\"displayname\":\"Steve\""))
        w.game.send("Steve: /mxmsg \"@alice:localhost\" psst")
        w.game.expect("[to Steve] PMs disabled")
        w.say(portal, "before")
        w.game.expect("[to Steve] [m] alice: before")
        w.game.send("leave Alex")
        w.awaitBody("Alex left")
        w.game.send("stop")
        w.game.expect("[server stopped]")
        w.say(portal, "while away")
        w.game = w.start()
        val lines = w.game.expect("[console] [m] alice: while away")
        // A message sent while the game was down arrives after the restart, and one shown before
        // the stop does not come again.
        assertTrue(lines.none { "before" in it })
    }
}
