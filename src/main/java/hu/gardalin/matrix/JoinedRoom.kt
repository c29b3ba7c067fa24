/*
 * Holds a joined room's state and timeline; both become null when absent.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable

@Serializable
data class JoinedRoom(
    val state: EventList<ClientEventWithoutRoom>? = null,
    val timeline: Timeline? = null
)
