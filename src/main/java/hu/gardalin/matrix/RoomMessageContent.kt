/*
 * Decoded message JSON: unknown keys are ignored, body and msgtype are required, and a missing
 * format or formatted_body becomes null.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@JsonIgnoreUnknownKeys
@Serializable
data class RoomMessageContent(
    val body: String,
    val msgtype: String,
    val format: String? = null,
    val formatted_body: String? = null,
)
