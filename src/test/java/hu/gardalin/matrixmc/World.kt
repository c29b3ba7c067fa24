/*
 * Test harness for the end-to-end tests. Program runs a main class in a JVM and directory of its
 * own, writes console lines to it and queues what it prints. World writes the homeserver's and the
 * bridge's configs, starts the homeserver program and then the game on free local ports, and
 * offers client API calls as alice or bob. Results on Matrix are read from seen, which grows only
 * when await syncs.
 */
package hu.gardalin.matrixmc

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.http4k.client.JavaHttpClient
import org.http4k.core.Method
import org.http4k.core.Request
import org.junit.jupiter.api.Assertions.fail

/** A program of stubs/ run as its users run it: its own JVM and directory, console lines in, printed lines out. */
class Program(main: String, dir: File, vararg args: String, chat: Boolean = false) : AutoCloseable {
    /**
     * Each line is taken by one expect call only, so later calls read on from where the last one
     * stopped.
     */
    private val lines = LinkedBlockingQueue<String>()
    /**
     * Uses the test's own java. The classpath is target/classes plus the list in
     * target/classpath.txt, plus the jar named by the chatJar property when chat is set.
     */
    private val process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "-cp",
        (listOf(File("target/classes").absolutePath, File("target/classpath.txt").readText().trim()) +
            if (chat) listOf(System.getProperty("chatJar")) else listOf()).joinToString(File.pathSeparator), main) + args)
        .directory(dir.also { it.mkdirs() }).redirectErrorStream(true).start()

    init {
        // The thread is a daemon, so the reader never holds the test JVM open. Lines are also
        // echoed to the test's output.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { println(it); lines.add(it) } }
    }

    fun send(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    /** The lines printed until one that holds text, that one last. */
    fun expect(text: String): List<String> {
        val read = mutableListOf<String>()
        while (read.lastOrNull()?.contains(text) != true)
            // Waits up to 30 seconds for each line. On timeout, the failure lists every line read
            // so far.
            read.add(lines.poll(30, SECONDS) ?: fail("no \"$text\" after:\n" + read.joinToString("\n")))
        return read
    }

    fun exitCode() = process.waitFor().let { process.exitValue() }

    override fun close() {
        process.destroyForcibly().waitFor()
    }
}

/**
 * bob matches both regexes. The tests expect the prefix, hover and limits of this first rule for
 * him.
 */
const val RULES = """[{"regex": "@bob:localhost", "prefix": "[b]", "name_hover": "displayname", "pm_allowed": false, "cmd_allowed": false},
    {"regex": "@.*:localhost"}]"""

/** The homeserver stand-in with alice, bob and a plain account mc, and a game with the mod, on ports of their own. */
class World(val appservice: Boolean = true, val client: Boolean = false, val chat: Boolean = false) : AutoCloseable {
    val dir: File = Files.createTempDirectory("world").toFile()
    /**
     * Port 0 finds a free port, and the socket closes at once so a program can bind it.
     */
    val hsPort = ServerSocket(0).use { it.localPort }
    val asPort = ServerSocket(0).use { it.localPort }
    val bot = if (appservice) "@mcbot:localhost" else "@mc:localhost"
    val config = File(dir, "game/config/matrix-minecraft-bridge.json")
    private val homeserver: Program
    var game: Program
    private val http = JavaHttpClient()
    private var since: String? = null
    /** What alice has seen through sync: room id to event. */
    val seen = mutableListOf<Pair<String, JsonObject>>()

    init {
        // In plain mode the JSON closes right after users. Otherwise the bridge is registered at
        // asPort for users matching @mc(bot|_.*):localhost, which covers the bot and the puppets.
        File(dir, "homeserver.json").writeText("""{"port": $hsPort, "server_name": "localhost",
            "users": {"alice": "alice-token", "bob": "bob-token", "mc": "mc-token"}""" + (if (!appservice) "}" else """,
            "appservice": {"url": "http://127.0.0.1:$asPort", "as_token": "as-token", "hs_token": "hs-token",
            "sender_localpart": "mcbot", "users": "@mc(bot|_.*):localhost"}}"""))
        config.parentFile.mkdirs()
        // In plain mode, mc's access token goes in as_token.
        config.writeText("""{"server_name": "localhost", "server_uri": "http://127.0.0.1:$hsPort", "prefix": "mc",
            ${if (appservice) """"as_token": "as-token", "hs_token": "hs-token", "port": $asPort""" else """"as_token": "mc-token""""},
            "jdbc": "jdbc:sqlite:config/bridge.db", "rules": $RULES}""")
        homeserver = Program("hu.gardalin.stubs.Homeserver", dir, "homeserver.json").also { it.expect("[homeserver started]") }
        // This first sync stores since, which every later sync sends.
        sync(0)
        game = start()
    }

    fun start() = Program(if (client) "hu.gardalin.stubs.ClientLauncher" else "hu.gardalin.stubs.ServerLauncher",
        File(dir, "game"), chat = chat).also { it.expect("bridge started") }

    fun matrix(token: String, method: Method, path: String, body: String = "{}"): JsonObject = Json.parseToJsonElement(
        http(Request(method, "http://127.0.0.1:$hsPort/_matrix/client/v3/$path").header("Authorization", "Bearer $token").body(body))
            .bodyString()).jsonObject

    /**
     * Each call gets a fresh transaction id, so no two sends look like a retry.
     */
    fun send(token: String, room: String, content: String) =
        matrix(token, Method.PUT, "rooms/$room/send/m.room.message/${UUID.randomUUID()}", content)["event_id"]!!.jsonPrimitive.content

    /**
     * text goes into the JSON unescaped, so the caller must write a quote in it as \".
     */
    fun say(room: String, text: String, token: String = "alice-token") = send(token, room, """{"msgtype": "m.text", "body": "$text"}""")

    fun createRoom(invite: String, preset: String = "public_chat", token: String = "alice-token") =
        matrix(token, Method.POST, "createRoom", """{"preset": "$preset", "invite": ["$invite"]}""")["room_id"]!!.jsonPrimitive.content

    /** Alice's portal room: the first room the bot is invited to. */
    fun portal() = createRoom(bot).also { awaitBody("room bridged to minecraft"); Thread.sleep(1000) }

    private fun sync(timeout: Int) {
        val res = matrix("alice-token", Method.GET, "sync?timeout=$timeout" + (since?.let { "&since=$it" } ?: ""))
        since = res["next_batch"]!!.jsonPrimitive.content
        val rooms = res["rooms"]!!.jsonObject
        // Throws when rooms, join or invite is absent. Of each invite, only the first invite_state
        // event is kept.
        rooms["join"]!!.jsonObject.forEach { (room, r) -> r.jsonObject["timeline"]!!.jsonObject["events"]!!.jsonArray.forEach { seen.add(room to it.jsonObject) } }
        rooms["invite"]!!.jsonObject.forEach { (room, r) -> seen.add(room to r.jsonObject["invite_state"]!!.jsonObject["events"]!!.jsonArray[0].jsonObject) }
    }

    /** The first event that alice sees that matches, with its room id. */
    fun await(match: (JsonObject) -> Boolean): Pair<String, JsonObject> {
        // Runs fifteen rounds of a search followed by a two-second long poll. seen is searched
        // from its start, so an event matched earlier matches again.
        repeat(15) {
            seen.firstOrNull { match(it.second) }?.let { return it }
            sync(2000)
        }
        // fail throws, but it is typed Unit here, so this throw only gives the function an ending
        // of type Nothing.
        fail<Unit>("alice saw none in:\n" + seen.joinToString("\n"))
        throw IllegalStateException()
    }

    fun awaitBody(text: String) = await { it["content"]!!.jsonObject["body"]?.jsonPrimitive?.content == text }

    override fun close() {
        game.close()
        homeserver.close()
    }
}

fun uuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
fun puppet(name: String) = "@mc_${uuid(name)}:localhost"
