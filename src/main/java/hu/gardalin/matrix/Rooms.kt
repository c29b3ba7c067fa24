package hu.gardalin.matrix

import kotlinx.serialization.Serializable

/**
 * The rooms of a sync response by room id; either map is absent when it has nothing.
 */
@Serializable
data class Rooms(
    val invite: Map<String, InvitedRoom>? = null,
    val join: Map<String, JoinedRoom>? = null,
)
