package hu.gardalin.matrix

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Property names match JSON keys exactly; state_key and unsigned default to null when absent from
 * the payload.
 */
@Serializable
data class ClientEvent(
    val content : JsonObject,
    val event_id : String,
    val origin_server_ts : Long,
    val room_id : String,
    val sender : String,
    val state_key : String? = null,
    val type : String,
    val unsigned : JsonObject? = null,
)
