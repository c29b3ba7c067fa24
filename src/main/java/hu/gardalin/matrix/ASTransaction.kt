/*
 * Holds a batch of client events that decode together as one serializable transaction.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable

/**
 * Callers must handle a null events list as well as an empty one.
 */
@Serializable
data class ASTransaction(
    val events: List<ClientEvent>?,
)
