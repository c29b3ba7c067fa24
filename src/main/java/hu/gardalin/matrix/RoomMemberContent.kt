/*
 * Decoded membership JSON: unknown keys are ignored, membership is required, and a missing
 * avatar_url or displayname becomes null.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@JsonIgnoreUnknownKeys
@Serializable
data class RoomMemberContent(
    val avatar_url: String? = null,
    val displayname: String? = null,
    val membership: String,
)
