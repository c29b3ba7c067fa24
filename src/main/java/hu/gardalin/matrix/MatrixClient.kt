/*
 * Wraps the Matrix client-server HTTP API for the bridge. Every request goes through client(),
 * which adds a User-Agent and passes the request to a filter chain that sets the homeserver base
 * URI and the bearer token. The send methods build m.room.message JSON by hand, using
 * Json.encodeToString for free-text fields, PUT it under a new transaction id, and return the
 * event_id from the answer. Many calls take an optional Matrix id that is appended as user_id, so
 * the request acts as that user under the application-service API. profileCache is the only
 * mutable state, and sync must be given the token from its previous result.
 */
package hu.gardalin.matrix

import hu.gardalin.matrixmc.MatrixMinecraftBridge
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.http4k.client.ApacheClient
import org.http4k.core.Body
import org.http4k.core.Filter
import org.http4k.core.Method
import org.http4k.core.NoOp
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Uri
import org.http4k.core.then
import org.http4k.filter.ClientFilters
import org.http4k.filter.DebuggingFilters
import org.http4k.format.KotlinxSerialization

class MatrixClient(serverUri: Uri, accessToken: String) {
    /**
     * Filters run in the order they are chained: relative paths are resolved against serverUri,
     * then the Authorization header is added, then the request is optionally printed, then the
     * Apache client sends it. The debug flag is read once, when the client is constructed.
     */
    val http4kClient = ClientFilters.SetBaseUriFrom(serverUri)
        .then(ClientFilters.BearerAuth(accessToken))
        .then(if (MatrixMinecraftBridge.config.debug) DebuggingFilters.PrintRequestAndResponse(System.out, true) else Filter.NoOp)
        .then(ApacheClient())

    /**
     * This is the single exit point for all requests, so the User-Agent header is present on every
     * call made by the methods below.
     */
    fun client(req: Request): Response {
        return http4kClient(req.header("User-Agent", "matrix-minecraft-bridge/${MatrixMinecraftBridge.VERSION} (https://bridge.example/mc)"))
    }
    
    /**
     * Reads any response body as a kotlinx JsonElement. Callers narrow it to an object themselves.
     */
    val jsonLens = with(KotlinxSerialization) { Body.json().toLens() }
    /**
     * Decodes a sync response body straight into SyncResponse.
     */
    val syncLens = KotlinxSerialization.autoBody<SyncResponse>().toLens()

    /**
     * Entries are not refreshed: a profile fetched once stays as it was until a membership event
     * of that user removes it (MxEvents.memberEvent).
     */
    val profileCache = mutableMapOf<String, JsonObject>()

    /**
     * Returns the cached object on a hit; otherwise does a GET and returns the JSON object the
     * server answers with, caching it only when the request succeeded, so an error body such as a
     * rate limit is not kept and the next lookup asks again.
     */
    fun getProfile(mxId: String): JsonObject {
        if (profileCache.containsKey(mxId))
            return profileCache[mxId]!!

        val response = client(Request(
                Method.GET, "/_matrix/client/v3/profile/$mxId"
            ))
        // The body is parsed before the status is checked, so an error answer is still returned to
        // the caller as a JSON object.
        val profile = jsonLens(response).jsonObject
            
        if (response.status.successful) profileCache[mxId] = profile

        return profile
    }

    /**
     * Sends a plain message as mxId and returns the new event id, or null if the answer has no
     * event_id field.
     */
    fun sendRoomMessage(roomId: String, text: String, mxId: String, msgtype: String = "m.text"): String? {
        // Matrix needs a transaction id in every send path. A new random UUID makes each call a
        // separate transaction.
        val txnId = UUID.randomUUID()

        // Produces a quoted and escaped JSON string literal, so it is spliced in without quotes of
        // its own. For example, say "hi" becomes "say \"hi\"".
        val body = Json.encodeToString(text)

        val res = jsonLens(client(Request(
                Method.PUT, "/_matrix/client/v3/rooms/$roomId/send/m.room.message/$txnId?user_id=$mxId"
            ).body("{\"msgtype\":\"$msgtype\",\"body\":$body}")
        )) as JsonObject

        // The answer is cast to an object and its event_id primitive is read as text.
        return res["event_id"]?.jsonPrimitive?.content
    }

    /**
     * Same as sendRoomMessage, but m.relates_to.m.in_reply_to points at replyToId, which makes the
     * event a reply.
     */
    fun sendReply(
        roomId: String, text: String, mxId: String, replyToId: String, msgtype: String = "m.text"
    ): String? {
        val txnId = UUID.randomUUID()

        val body = Json.encodeToString(text)

        val res = jsonLens(client(Request(
                Method.PUT, "/_matrix/client/v3/rooms/$roomId/send/m.room.message/$txnId?user_id=$mxId"
            ).body("{\"msgtype\":\"$msgtype\",\"body\":$body,\"m.relates_to\":{\"m.in_reply_to\":{\"event_id\":\"$replyToId\"}}}")
        )) as JsonObject

        return res["event_id"]?.jsonPrimitive?.content
    }

    /**
     * Sends plain text plus an org.matrix.custom.html formatted_body. The user_id is added only
     * when mxId is given; otherwise the token's own user sends the message.
     */
    fun sendHtmlMessage(roomId: String, text: String, html: String, mxId: String? = null, msgtype: String = "m.text"): String? {
        val txnId = UUID.randomUUID()

        val body = Json.encodeToString(text)
        val htmlBody = Json.encodeToString(html)

        val res = jsonLens(client(Request(
                Method.PUT, "/_matrix/client/v3/rooms/$roomId/send/m.room.message/$txnId"+(if(mxId!=null)"?user_id=$mxId" else "")
            ).body("{\"msgtype\":\"$msgtype\",\"body\":$body,\"format\":\"org.matrix.custom.html\",\"formatted_body\":$htmlBody}")
        )) as JsonObject

        return res["event_id"]?.jsonPrimitive?.content
    }

    /**
     * Sends as the token's own user, attaching a per-message profile that has the given uuid as
     * its id and the username as its display name.
     */
    fun sendPMPMessage(roomId: String, text: String, html: String, uuid: UUID, username: String, msgtype: String = "m.text"): String? {
        val txnId = UUID.randomUUID()

        // Both bodies carry the name as a prefix. For example, username Steve and text hi give the
        // body "Steve: hi". The HTML prefix is the escaped name inside a strong element marked
        // data-mx-profile-fallback, which is why has_fallback is true.
        val body = Json.encodeToString("$username: $text")
        val htmlBody = Json.encodeToString("<strong data-mx-profile-fallback>${escapeHtml(username)}: </strong>$html")
        val displayname = Json.encodeToString(username)

        // trimMargin removes the indentation and the leading "|" of the second line. The newline
        // left between the two lines is ordinary JSON whitespace.
        val res = jsonLens(client(Request(
                Method.PUT, "/_matrix/client/v3/rooms/$roomId/send/m.room.message/$txnId"
            ).body(
                """{"msgtype":"$msgtype","body":$body,"format":"org.matrix.custom.html","formatted_body":$htmlBody,
                |"com.beeper.per_message_profile":{"id":"$uuid","displayname":$displayname,"has_fallback":true}}""".trimMargin()
            )
        )) as JsonObject

        return res["event_id"]?.jsonPrimitive?.content
    }

    /**
     * The HTML counterpart of sendReply: both text and HTML bodies, sent as mxId, with the
     * in-reply-to relation.
     */
    fun sendHtmlReply(roomId: String, text: String, html: String, mxId: String, replyToId: String, msgtype: String = "m.text"): String? {
        val txnId = UUID.randomUUID()

        val body = Json.encodeToString(text)
        val htmlBody = Json.encodeToString(html)

        

        val res = jsonLens(client(Request(
                Method.PUT, "/_matrix/client/v3/rooms/$roomId/send/m.room.message/$txnId?user_id=$mxId"
            ).body("{\"msgtype\":\"$msgtype\",\"body\":$body,\"format\":\"org.matrix.custom.html\",\"formatted_body\":$htmlBody,\"m.relates_to\":{\"m.in_reply_to\":{\"event_id\":\"$replyToId\"}}}")
        )) as JsonObject

        return res["event_id"]?.jsonPrimitive?.content
    }

    /**
     * Combines sendPMPMessage with a reply relation to replyToId. The body, the HTML prefix and
     * the profile block are built in the same way.
     */
    fun sendPMPReply(roomId: String, text: String, html: String, uuid: UUID, username: String, replyToId: String, msgtype: String = "m.text"): String? {
        val txnId = UUID.randomUUID()

        val body = Json.encodeToString("$username: $text")
        val htmlBody = Json.encodeToString("<strong data-mx-profile-fallback>${escapeHtml(username)}: </strong>$html")
        val displayname = Json.encodeToString(username)

        val res = jsonLens(client(Request(
                Method.PUT, "/_matrix/client/v3/rooms/$roomId/send/m.room.message/$txnId"
            ).body(
                """{"msgtype":"$msgtype","body":$body,"format":"org.matrix.custom.html","formatted_body":$htmlBody,"m.relates_to":{"m.in_reply_to":{"event_id":"$replyToId"}},
                |"com.beeper.per_message_profile":{"id":"$uuid","displayname":$displayname,"has_fallback":true}}""".trimMargin()
            )
        )) as JsonObject

        return res["event_id"]?.jsonPrimitive?.content
    }

    /**
     * Sent as the token's own user, with m.notice as the default msgtype. The response is not
     * read, so nothing is returned.
     */
    fun sendBotMessage(roomId: String, text: String, msgtype: String = "m.notice") {
        val txnId = UUID.randomUUID()

        val body = Json.encodeToString(text)

        client(Request(
                Method.PUT, "/_matrix/client/v3/rooms/$roomId/send/m.room.message/$txnId"
            ).body("{\"msgtype\":\"$msgtype\",\"body\":$body}")
        )
    }

    /**
     * Joins as mxId when it is given, else as the token's own user. The empty JSON object is the
     * request body.
     */
    fun joinRoom(roomId: String, mxId: String? = null) {
        client(Request(Method.POST, "/_matrix/client/v3/join/$roomId"+(if(mxId!=null)"?user_id=$mxId" else "")).body("{}"))
    }

    fun leaveRoom(roomId: String, mxId: String? = null) {
        client(Request(Method.POST, "/_matrix/client/v3/rooms/$roomId/leave"+(if(mxId!=null)"?user_id=$mxId" else "")).body("{}"))
    }

    /**
     * Registers the localpart through the application-service login type. inhibit_login asks the
     * server not to create a session or access token for it.
     */
    fun register(localpart: String) {
        client(Request(
            Method.POST, "/_matrix/client/v3/register"
        ).body("{\"type\":\"m.login.application_service\",\"username\":\"$localpart\",\"inhibit_login\":true}"))
    }

    /**
     * Sets the display name of mxId, with the name JSON-encoded so that quotes in it are escaped.
     */
    fun setDisplayname(mxId: String, displayname: String) {
        val name = Json.encodeToString(displayname)
        client(Request(Method.PUT, "/_matrix/client/v3/profile/$mxId/displayname").body("{\"displayname\":$name}"))
    }

    /**
     * mxid is the user being invited; inviter, when given, is the user the invite is sent as.
     */
    fun invite(roomId: String, mxid: String, inviter: String? = null) {
        client(Request(
            Method.POST, "/_matrix/client/v3/rooms/$roomId/invite"+(if(inviter!=null)"?user_id=$inviter" else "")
        ).body("{\"user_id\":\"$mxid\"}"))
    }

    /**
     * Creates a private_chat room named name that invites every id in users, and returns its
     * room_id or null.
     */
    fun createRoom(name: String, users: Array<String>): String? {
        val res = client(Request(
            Method.POST, "/_matrix/client/v3/createRoom" 
        ).body("{\"preset\":\"private_chat\",\"invite\":${Json.encodeToString(users)},\"name\":${Json.encodeToString(name)}}"))
        return jsonLens(res).jsonObject["room_id"]?.jsonPrimitive?.content
    }

    /**
     * Creates a direct room as ghost, inviting only user, and returns the new room_id or null.
     */
    fun createPM(user: String, ghost: String): String? {
        val res = client(Request(
            Method.POST, "/_matrix/client/v3/createRoom?user_id=$ghost" 
        ).body("{\"preset\":\"private_chat\",\"is_direct\":true,\"invite\":[${Json.encodeToString(user)}]}"))
        return jsonLens(res).jsonObject["room_id"]?.jsonPrimitive?.content
    }

    /**
     * Sets mxid's presence state to the given value.
     */
    fun setPresence(mxid: String, presence: String) {
        client(Request(Method.PUT, "/_matrix/client/v3/presence/$mxid/status").body("{\"presence\":\"$presence\"}"))
    }

    /**
     * Long-polls for up to 60000 ms. With a null token, since is omitted and the server answers
     * from the start; later calls pass the token from the previous response so that only newer
     * events come back.
     */
    fun sync(nextBatch: String?): SyncResponse {
        val url = "/_matrix/client/v3/sync?timeout=60000" + if (nextBatch == null) "" else "&since=$nextBatch"
        return syncLens(client(Request(Method.GET, url)))
    }

    /**
     * Replaces "&" first so the "&" in entities added later is not escaped again; for example
     * "<a&b>" becomes "&lt;a&amp;b&gt;". Used only on the username in PMP fallbacks, while the
     * html argument is inserted as given.
     */
    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")
}
