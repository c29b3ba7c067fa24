/*
 * Wraps any serializable element list under a single JSON key, events.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable

@Serializable
data class EventList<T>(
    val events: List<T>
)
