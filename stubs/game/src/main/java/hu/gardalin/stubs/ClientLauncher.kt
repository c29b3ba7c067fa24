// Stand-in for the game client: loads the mods on the classpath, fires the client's events, and takes console lines
// from standard input: "connect <your name> [<other players>...]", "disconnect", "chat <text>", "game <text>",
// "actionbar <text>", "/<client command>", "stop".
package hu.gardalin.stubs

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.time.Instant
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.class_2556
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_634
import net.minecraft.class_640
import net.minecraft.class_7157

object ClientLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val client = class_310()
        val dispatcher = CommandDispatcher<FabricClientCommandSource>()
        val source = object : FabricClientCommandSource {
            override fun sendFeedback(message: class_2561) = Console.show("[feedback]", message)
            override fun sendError(message: class_2561) = Console.show("[error]", message)
        }
        entrypoints("client", ClientModInitializer::class.java).forEach { it.onInitializeClient() }
        // Fired once at startup; Fabric fires it on each join, when the server's command tree
        // arrives.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, class_7157())
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client)
        println("[client started]")
        for (line in generateSequence(::readLine)) {
            val text = class_2561.method_43470(line.substringAfter(" "))
            when (line.substringBefore(" ")) {
                "stop" -> break
                "connect" -> class_634(line.split(" ").drop(1).map { class_640(GameProfile(offlineUuid(it), it)) }).let {
                    client.handler = it
                    // Null stands for the packet sender, which Fabric supplies on a real
                    // connection.
                    ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(it, null, client)
                }
                "disconnect" -> client.handler?.let {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(it, client)
                    client.handler = null
                }
                "chat" -> ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(text, null, null, class_2556.class_7602(), Instant.now())
                "game" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(text, false)
                "actionbar" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(text, true)
                else -> try {
                    dispatcher.execute(line.removePrefix("/"), source)
                } catch (e: CommandSyntaxException) {
                    source.sendError(class_2561.method_43470(e.message!!))
                }
            }
        }
        client.method_1592()
    }
}
