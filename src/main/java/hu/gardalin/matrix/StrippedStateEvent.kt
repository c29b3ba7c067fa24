package hu.gardalin.matrix

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A state event of an invite's invite_state: no event id, timestamp or unsigned data.
 */
@Serializable
data class StrippedStateEvent(
    val content: JsonObject,
    val sender: String,
    val state_key: String,
    val type: String,
)
