// Stand-in for Fabric Loader and its Kotlin language adapter: finds every fabric.mod.json on the classpath and
// creates the entrypoints of one side (an object's INSTANCE through the Kotlin adapter).
package hu.gardalin.stubs

import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun <T> entrypoints(side: String, type: Class<T>): List<T> =
    ClassLoader.getSystemResources("fabric.mod.json").toList().flatMap { url ->
        val mod = Json.parseToJsonElement(url.readText()).jsonObject
        mod["entrypoints"]?.jsonObject?.get(side)?.jsonArray.orEmpty().map { entry ->
            val adapter = if (entry is JsonPrimitive) "default" else entry.jsonObject["adapter"]?.jsonPrimitive?.content
            // Takes the value only as a class name; Fabric also accepts Class::member references.
            val cls = Class.forName(if (entry is JsonPrimitive) entry.content else entry.jsonObject["value"]!!.jsonPrimitive.content)
            type.cast(if (adapter == "kotlin") cls.getField("INSTANCE").get(null) else cls.getDeclaredConstructor().newInstance())
        }
    }

/** The offline-mode UUID of a player name. */
fun offlineUuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(StandardCharsets.UTF_8))
