/*
 * Serializable bridge settings; defaulted fields like port and rules may be omitted when decoding,
 * and only prefix can change.
 */
package hu.gardalin.matrixmc

import kotlinx.serialization.Serializable

@Serializable
class BridgeConfig(
    val as_token: String,
    val hs_token:String? = null,
    val server_name: String,
    val server_uri: String,
    var prefix: String,
    val debug: Boolean = false,
    val jdbc: String,
    val port: Int? = null,
    val displayname: String = "Minecraft bridge bot",
    val rules: List<MxidRule>? = null,
)
