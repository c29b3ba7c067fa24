/*
 * Holds an invited room's stripped state events, decoded through kotlinx.serialization.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable

@Serializable
data class InvitedRoom(
    val invite_state: EventList<StrippedStateEvent>
)
