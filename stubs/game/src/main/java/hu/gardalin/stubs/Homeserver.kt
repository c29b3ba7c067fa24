// Stand-in for a Matrix homeserver: the client-server and appservice calls that the bridge makes, done for real in
// memory (users, rooms, membership, events, profiles, presence, sync) with appservice transactions pushed in order.
// Started with its JSON file: {"port", "server_name", "users": {localpart: access token},
// "appservice": {"url", "as_token", "hs_token", "sender_localpart", "users": regex of its users}}.
package hu.gardalin.stubs

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.http4k.client.JavaHttpClient
import org.http4k.core.HttpHandler
import org.http4k.core.Method.GET
import org.http4k.core.Method.POST
import org.http4k.core.Method.PUT
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.routing.bind
import org.http4k.routing.orElse
import org.http4k.routing.path
import org.http4k.routing.routes
import org.http4k.server.SunHttpLoom
import org.http4k.server.asServer

object Homeserver {
    private class Room(val id: String, val public: Boolean) {
        val members = mutableMapOf<String, String>()
    }

    private class Caller(val user: String, val appservice: Boolean)

    private class Refused(val status: Status, val code: String, message: String) : Exception(message)

    private val lock = Object()
    private lateinit var serverName: String
    private val tokens = mutableMapOf<String, String>()
    private val displaynames = mutableMapOf<String, String>()
    private val presence = mutableMapOf<String, String>()
    private val rooms = mutableMapOf<String, Room>()
    /** Every event in order; a sync token is a position in it. */
    private val log = mutableListOf<JsonObject>()
    private val outbox = LinkedBlockingQueue<JsonObject>()
    private var appservice: JsonObject? = null
    private var asUsers = Regex("(?!)")
    private var asSender = ""

    @JvmStatic
    fun main(args: Array<String>) {
        val conf = Json.parseToJsonElement(File(args[0]).readText()).jsonObject
        serverName = conf.string("server_name")
        conf["users"]?.jsonObject?.forEach { (localpart, token) -> tokens[token.jsonPrimitive.content] = "@$localpart:$serverName" }
        tokens.values.forEach { displaynames[it] = localpart(it) }
        appservice = conf["appservice"]?.jsonObject?.also {
            asUsers = Regex(it.string("users"))
            asSender = "@${it.string("sender_localpart")}:$serverName"
            displaynames[asSender] = localpart(asSender)
            thread(name = "appservice push") { push(it) }
        }
        val port = conf["port"]!!.jsonPrimitive.content.toInt()
        api().asServer(SunHttpLoom(port)).start()
        println("[homeserver started] $serverName on port $port")
    }

    private fun JsonObject.string(key: String) = this[key]!!.jsonPrimitive.content
    private fun localpart(user: String) = user.substring(1).substringBefore(':')
    private fun json(status: Status, body: JsonObject) = Response(status).header("Content-Type", "application/json").body(body.toString())

    private fun api(): HttpHandler {
        val v3 = "/_matrix/client/v3"
        val handler = routes(
            "$v3/createRoom" bind POST to call { caller, req, body -> createRoom(caller.user, body) },
            "$v3/rooms/{room}/invite" bind POST to call { caller, req, body ->
                invite(room(req.path("room")!!), caller.user, body.string("user_id"), JsonObject(mapOf()))
                JsonObject(mapOf())
            },
            "$v3/join/{room}" bind POST to call { caller, req, _ -> join(room(req.path("room")!!), caller.user) },
            "$v3/rooms/{room}/leave" bind POST to call { caller, req, _ ->
                val room = room(req.path("room")!!)
                if (room.members[caller.user] !in setOf("join", "invite")) throw Refused(Status.FORBIDDEN, "M_FORBIDDEN", "${caller.user} is not in the room")
                event(room, caller.user, "m.room.member", membership("leave"), caller.user)
                JsonObject(mapOf())
            },
            "$v3/rooms/{room}/send/{type}/{txn}" bind PUT to call { caller, req, body ->
                val room = room(req.path("room")!!)
                if (room.members[caller.user] != "join") throw Refused(Status.FORBIDDEN, "M_FORBIDDEN", "${caller.user} is not joined to the room")
                // The txn part of the path is ignored, so a retried PUT stores a second event,
                // where Matrix returns the first event's ID.
                buildJsonObject { put("event_id", event(room, caller.user, req.path("type")!!, body)) }
            },
            "$v3/profile/{user}" bind GET to call { _, req, _ ->
                val name = displaynames[req.path("user")] ?: throw Refused(Status.NOT_FOUND, "M_NOT_FOUND", "Profile was not found")
                buildJsonObject { put("displayname", name) }
            },
            "$v3/profile/{user}/displayname" bind PUT to call { caller, req, body ->
                displaynames[owned(caller, req.path("user")!!)] = body.string("displayname")
                JsonObject(mapOf())
            },
            "$v3/presence/{user}/status" bind PUT to call { caller, req, body ->
                presence[owned(caller, req.path("user")!!)] = body.string("presence")
                JsonObject(mapOf())
            },
            "$v3/sync" bind GET to call { caller, req, _ ->
                sync(caller.user, req.query("since")?.toInt(), req.query("timeout")?.toLong() ?: 0)
            },
            orElse bind { json(Status.NOT_FOUND, error("M_UNRECOGNIZED", "Unrecognized request")) },
        )
        return { req -> handler(req).also { println("[homeserver] ${req.method} ${req.uri} -> ${it.status.code}") } }
    }

    private fun error(code: String, message: String) = buildJsonObject { put("errcode", code); put("error", message) }

    /** Authenticates the caller and runs a handler under the lock, turning refusals into Matrix errors. */
    private fun call(handle: (Caller, Request, JsonObject) -> JsonObject): HttpHandler = { req ->
        try {
            synchronized(lock) {
                val token = req.header("Authorization")?.removePrefix("Bearer ")
                    ?: throw Refused(Status.UNAUTHORIZED, "M_MISSING_TOKEN", "Missing access token")
                val caller = if (token == appservice?.string("as_token")) {
                    val user = req.query("user_id") ?: asSender
                    if (user != asSender && !asUsers.matches(user)) throw Refused(Status.FORBIDDEN, "M_EXCLUSIVE", "$user is not in the appservice's namespace")
                    // Namespace users exist from first use; Synapse refuses them until the
                    // appservice has registered them.
                    displaynames.putIfAbsent(user, localpart(user))
                    Caller(user, true)
                } else Caller(tokens[token] ?: throw Refused(Status.UNAUTHORIZED, "M_UNKNOWN_TOKEN", "Unknown access token"), false)
                val body = if (req.method == GET) JsonObject(mapOf()) else try {
                    Json.parseToJsonElement(req.bodyString()).jsonObject
                } catch (e: Exception) {
                    throw Refused(Status.BAD_REQUEST, "M_NOT_JSON", "Content not JSON")
                }
                json(Status.OK, handle(caller, req, body))
            }
        } catch (e: Refused) {
            json(e.status, error(e.code, e.message!!))
        } catch (e: RuntimeException) {
            json(Status.BAD_REQUEST, error("M_BAD_JSON", e.toString()))
        }
    }

    /** A user acts for itself, and the appservice for its users too. */
    private fun owned(caller: Caller, user: String): String {
        if (user != caller.user && !(caller.appservice && asUsers.matches(user))) throw Refused(Status.FORBIDDEN, "M_FORBIDDEN", "Cannot act for $user")
        displaynames.putIfAbsent(user, localpart(user))
        return user
    }

    private fun room(id: String) = rooms[id] ?: throw Refused(Status.NOT_FOUND, "M_NOT_FOUND", "Unknown room $id")

    private fun membership(membership: String, extra: Map<String, JsonElement> = mapOf()) = JsonObject(mapOf("membership" to JsonPrimitive(membership)) + extra)

    private fun createRoom(creator: String, body: JsonObject): JsonObject {
        // Sequential IDs, such as !1: plus the server name for the first room; real servers use
        // random ones.
        val room = Room("!${rooms.size + 1}:$serverName", body["preset"]?.jsonPrimitive?.content == "public_chat")
        rooms[room.id] = room
        event(room, creator, "m.room.create", buildJsonObject { put("creator", creator) }, "")
        event(room, creator, "m.room.member", membership("join"), creator)
        event(room, creator, "m.room.join_rules", buildJsonObject { put("join_rule", if (room.public) "public" else "invite") }, "")
        body["name"]?.let { event(room, creator, "m.room.name", buildJsonObject { put("name", it) }, "") }
        val direct = body["is_direct"]?.let { mapOf("is_direct" to it) } ?: mapOf()
        body["invite"]?.jsonArray?.forEach { invite(room, creator, it.jsonPrimitive.content, direct) }
        return buildJsonObject { put("room_id", room.id) }
    }

    private fun invite(room: Room, inviter: String, user: String, extra: Map<String, JsonElement>) {
        if (room.members[inviter] != "join") throw Refused(Status.FORBIDDEN, "M_FORBIDDEN", "$inviter is not in the room")
        if (room.members[user] == "join") throw Refused(Status.FORBIDDEN, "M_FORBIDDEN", "$user is already in the room")
        event(room, inviter, "m.room.member", membership("invite", extra), user)
    }

    private fun join(room: Room, user: String): JsonObject {
        if (!room.public && room.members[user] !in setOf("invite", "join")) throw Refused(Status.FORBIDDEN, "M_FORBIDDEN", "You are not invited to this room")
        event(room, user, "m.room.member", membership("join", mapOf("displayname" to JsonPrimitive(displaynames[user]))), user)
        return buildJsonObject { put("room_id", room.id) }
    }

    private fun event(room: Room, sender: String, type: String, content: JsonObject, stateKey: String? = null): String {
        // Event IDs count up from $1 over the whole log rather than being hashes.
        val id = "$${log.size + 1}"
        val event = buildJsonObject {
            put("content", content); put("event_id", id); put("origin_server_ts", System.currentTimeMillis())
            put("room_id", room.id); put("sender", sender); put("type", type)
            stateKey?.let { put("state_key", it) }
        }
        if (type == "m.room.member") room.members[stateKey!!] = content.string("membership")
        log.add(event)
        // Membership is updated first, so an invite to an appservice user is pushed; an appservice
        // user's own leave is not, once no other such member remains, though Matrix also sends
        // events whose state_key is in the namespace.
        if (room.members.any { (user, m) -> (user == asSender || asUsers.matches(user)) && m in setOf("join", "invite") }) outbox.add(event)
        lock.notifyAll()
        return id
    }

    /** The new timeline events of the user's joined rooms and its new invites, waiting up to timeout for one. */
    private fun sync(user: String, since: Int?, timeout: Long): JsonObject {
        // Without since, joined rooms show no timeline, unlike Matrix's initial sync, which also
        // returns room state; no state section is sent at all.
        val from = since ?: log.size
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            val join = buildJsonObject {
                rooms.values.filter { it.members[user] == "join" }.forEach { room ->
                    // A room joined since the token shows what was sent since the user's invite, if any.
                    val changes = log.indices.filter { log[it].string("room_id") == room.id && log[it]["state_key"]?.jsonPrimitive?.content == user }
                    // Example: invited at index 4, joined at 7, since 6: changes are [4, 7], so
                    // start is 5 and the events after the invite show. Joined a public room at 7
                    // with no invite: start is 7 - 1 + 1 = 7, the join itself.
                    val start = if (changes.last() >= from) changes.getOrElse(changes.size - 2) { changes.last() - 1 } + 1 else from
                    val events = log.drop(start).filter { it.string("room_id") == room.id }.map { JsonObject(it - "room_id") }
                    if (events.isNotEmpty()) put(room.id, buildJsonObject {
                        put("timeline", buildJsonObject { put("events", JsonArray(events)); put("prev_batch", from.toString()) })
                    })
                }
            }
            val invite = buildJsonObject {
                log.drop(if (since == null) 0 else from).filter {
                    it["state_key"]?.jsonPrimitive?.content == user && rooms[it.string("room_id")]!!.members[user] == "invite" && it.string("type") == "m.room.member"
                }.forEach { event ->
                    val stripped = JsonObject(event.filterKeys { it in setOf("content", "sender", "state_key", "type") })
                    put(event.string("room_id"), buildJsonObject { put("invite_state", buildJsonObject { put("events", JsonArray(listOf(stripped))) }) })
                }
            }
            val wait = deadline - System.currentTimeMillis()
            if (join.isNotEmpty() || invite.isNotEmpty() || wait <= 0) return buildJsonObject {
                put("next_batch", log.size.toString())
                put("rooms", buildJsonObject { put("join", join); put("invite", invite) })
            }
            lock.wait(wait)
        }
    }

    /** Pushes the appservice's events as transactions, one at a time and in order, each retried until accepted. */
    private fun push(registration: JsonObject) {
        val client = JavaHttpClient()
        var txn = 0
        while (true) {
            val events = mutableListOf(outbox.take())
            outbox.drainTo(events)
            // The counter restarts at 1 on each start, so transaction IDs repeat across runs,
            // where Matrix expects them unique per appservice.
            txn++
            val body = buildJsonObject { put("events", JsonArray(events)) }.toString()
            while (true) {
                val status = try {
                    client(Request(PUT, "${registration.string("url")}/_matrix/app/v1/transactions/$txn")
                        .header("Authorization", "Bearer ${registration.string("hs_token")}")
                        .header("Content-Type", "application/json").body(body)).status
                } catch (e: Exception) {
                    Status.SERVICE_UNAVAILABLE
                }
                println("[homeserver] pushed transaction $txn (${events.size} events) -> ${status.code}")
                if (status.successful) break
                Thread.sleep(1000)
            }
        }
    }
}
