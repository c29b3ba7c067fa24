/*
 * Serializable sync reply holding the next_batch token, with rooms left null when absent.
 */
package hu.gardalin.matrix

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(val next_batch: String?, val rooms: Rooms? = null)
