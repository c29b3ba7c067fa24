// Stand-in for the dedicated game server: loads the mods on the classpath, fires the game's events, and takes console
// lines from standard input: "join <name>", "leave <name>", "<name>: <text or /command>", "/<command>" (as the
// console; a trailing "?" lists the suggestions instead), "stop".
package hu.gardalin.stubs

import com.mojang.authlib.GameProfile
import net.fabricmc.api.DedicatedServerModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents
import net.minecraft.class_12086
import net.minecraft.class_12094
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_241
import net.minecraft.class_243
import net.minecraft.class_2556
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_7157
import net.minecraft.class_7471
import net.minecraft.server.MinecraftServer

object ServerLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = MinecraftServer()
        val players = server.method_3760()
        val commands = server.method_3734()
        entrypoints("server", DedicatedServerModInitializer::class.java).forEach { it.onInitializeServer() }
        // Registered once; a real server runs this callback again on each /reload.
        CommandRegistrationCallback.EVENT.invoker().register(commands.dispatcher, class_7157(), class_2170.class_5364.DEDICATED)
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server)
        println("[server started]")
        val chatMod = runCatching { Class.forName("hu.gardalin.chat.Chat").getMethod("receive", class_3222::class.java, String::class.java) }.getOrNull()
        for (line in generateSequence(::readLine)) {
            val player = players.method_74003(line.substringBefore(": "))
            when {
                line == "stop" -> break
                // Offline-mode UUIDs, as an offline server gives; an online-mode server uses
                // account UUIDs instead.
                line.startsWith("join ") -> class_3222(GameProfile(offlineUuid(line.substring(5)), line.substring(5))).let {
                    players.method_14571().add(it)
                    ServerPlayerEvents.JOIN.invoker().onJoin(it)
                }
                line.startsWith("leave ") -> players.method_74003(line.substring(6))?.let {
                    ServerPlayerEvents.LEAVE.invoker().onLeave(it)
                    players.method_14571().remove(it)
                }
                line.startsWith("/") && line.endsWith("?") -> println("[suggestions] " +
                    commands.dispatcher.getCompletionSuggestions(line.substring(1, line.length - 1), server.method_3739()).join().list.joinToString(" "))
                line.startsWith("/") -> commands.method_44252(server.method_3739(), line)
                player == null -> println("[no such player or command] $line")
                line.substringAfter(": ").startsWith("/") -> commands.method_44252(class_2168(player, player.method_73189(), class_241.field_1340,
                    server.method_74944(), class_12086.method_75010(class_12094.field_63196), player.method_74861(),
                    class_2561.method_43470(player.method_74861()), server, player), line.substringAfter(": "))
                // When that receive method exists, player chat goes only to it, without the
                // CHAT_MESSAGE event and broadcast of the else branch.
                chatMod != null -> chatMod.invoke(null, player, line.substringAfter(": "))
                else -> {
                    val text = line.substringAfter(": ")
                    ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(class_7471(player.method_5667(), text), player, class_2556.class_7602())
                    players.method_14571().forEach { it.method_64398(class_2561.method_43470("<${player.method_74861()}> $text")) }
                }
            }
        }
        server.method_3782()
    }
}
