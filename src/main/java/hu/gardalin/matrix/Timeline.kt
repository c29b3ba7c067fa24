/*
 * Serializable timeline of ClientEventWithoutRoom events plus a required, non-null prev_batch
 * token.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable

@Serializable
data class Timeline(val events: List<ClientEventWithoutRoom>, val prev_batch: String)
