/*
 * Connects the Fabric client to the bridge: on client start it stores the client and initializes
 * the bridge with ClientToMinecraft. Chat messages and non-action-bar game messages go as plain
 * text through message() to the portal room. Join and disconnect update connected, and /cmx,
 * aliased by /cmatrix, offers reload and rules.
 */
package hu.gardalin.matrixmc

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import java.time.Instant
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.class_2556
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_7157
import net.minecraft.class_7471

@Environment(EnvType.CLIENT)
object ClientMain: ClientModInitializer {
	/**
	 * Assigned in the CLIENT_STARTED callback; reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var minecraft: class_310
	/**
	 * True from a play-connection join until the next disconnect.
	 */
	var connected = false
	var isClient = false
	override fun onInitializeClient() {
		isClient = true

		ClientLifecycleEvents.CLIENT_STARTED.register(ClientLifecycleEvents.ClientStarted {
			minecraft = it
			MatrixMinecraftBridge.init(ClientToMinecraft)
			// An error is logged only when the bridge reports it is not in appservice mode.
			if(!MatrixMinecraftBridge.appservice)
				MatrixMinecraftBridge.logger.error("")
		})

		ClientReceiveMessageEvents.CHAT.register(ClientReceiveMessageEvents.Chat { component: class_2561, message: class_7471?, profile: GameProfile?, type: class_2556.class_7602, timestamp: Instant ->
			message(component.string)
		})
		ClientReceiveMessageEvents.GAME.register(ClientReceiveMessageEvents.Game { component: class_2561, actionBar: Boolean ->
			if(actionBar)return@Game
			message(component.string)
		})

		ClientPlayConnectionEvents.JOIN.register(ClientPlayConnectionEvents.Join { _, _, _ ->
			connected = true
		})

		ClientPlayConnectionEvents.DISCONNECT.register(ClientPlayConnectionEvents.Disconnect { _, _ ->
			connected = false
		})

		ClientCommandRegistrationCallback.EVENT.register { dispatcher: CommandDispatcher<FabricClientCommandSource>, registryAccess: class_7157 ->
			val mx = dispatcher.register(ClientCommandManager.literal("cmx")
				.then(ClientCommandManager.literal("reload")
					.executes {
						// Brigadier takes the returned number as the command result: 1 after a
						// successful reload, 0 after a failure.
						if(MatrixMinecraftBridge.loadConfig(false)) {
							it.source.sendFeedback(class_2561.method_43470("Reloaded config!"))
							1
						} else {
							it.source.sendError(class_2561.method_43470("Failed to reload!"))
							0
						}
					})
				.then(ClientCommandManager.literal("rules")
					.executes {
						// With 1 rule this prints "1 rule:", with 3 it prints "3 rules:", and with
						// none it prints "0 rules" without a colon.
						it.source.sendFeedback(class_2561.method_43470(MatrixMinecraftBridge.rules.size.toString()+" rule"+(if(MatrixMinecraftBridge.rules.size==1)"" else "s")+(if(MatrixMinecraftBridge.rules.isEmpty())"" else ":")))
						for(rule in MatrixMinecraftBridge.rules) {
							val prefix = rule.prefix.method_27661()
							// Each line is the rule's prefix followed by its original regex,
							// styled with name_hover.
							prefix.method_10852(class_2561.method_43470(rule.original.regex).method_27696(class_2583.field_24360.method_10949(class_2568.class_10613(rule.name_hover))))
							it.source.sendFeedback(prefix)
						}
						// The rule count is the result, so an empty list returns 0.
						MatrixMinecraftBridge.rules.size
					}))

			// Redirecting makes cmatrix reload and cmatrix rules behave like their cmx forms.
			dispatcher.register(ClientCommandManager.literal("cmatrix").redirect(mx))
		}
		MatrixMinecraftBridge.logger.info("initialized")
	}

	/**
	 * Posts a received chat or game message to the portal room through the bridge's account; nothing
	 * is sent while there is no portal room.
	 */
	fun message(text: String) {
		// Queried anew for every message; index 1 is v, the only selected column.
		val room = MatrixMinecraftBridge.db.query("SELECT v FROM meta WHERE k = 'portal_room_id'").getString(1) ?: return
		MatrixMinecraftBridge.mxClient.sendBotMessage(room, text)
	}
}
