/*
 * Bridges a Minecraft server to Matrix chat: it loads a JSON config, opens a database, and then
 * receives Matrix events in one of two ways. With an appservice token and port it serves the
 * homeserver's push API over HTTP; otherwise it polls sync in a background thread. Both paths send
 * member and message events to MxEvents and only log other types, when debug is on. The singleton
 * holds shared state that init or loadConfig must set before any other member is used: the config,
 * client, database and compiled rules. The polling position is saved in the meta table, so polling
 * resumes after a restart.
 */
package hu.gardalin.matrixmc

import hu.gardalin.matrix.ASTransaction
import hu.gardalin.matrix.ClientEvent
import hu.gardalin.matrix.MatrixClient
import hu.gardalin.matrix.SyncResponse
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2561
import org.http4k.base64Encode
import org.http4k.core.Body
import org.http4k.core.ContentType
import org.http4k.core.HttpHandler
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.core.Uri
import org.http4k.core.then
import org.http4k.filter.ServerFilters
import org.http4k.format.KotlinxSerialization.auto
import org.http4k.lens.BiDiBodyLens
import org.http4k.lens.contentType
import org.http4k.routing.bind
import org.http4k.routing.orElse
import org.http4k.routing.path
import org.http4k.routing.routes
import org.http4k.server.ApacheServer
import org.http4k.server.Http4kServer
import org.http4k.server.asServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object MatrixMinecraftBridge {
    const val VERSION = "b13"

    val logger: Logger = LoggerFactory.getLogger("matrix-minecraft-bridge")

    /**
     * Assigned only in appservice mode, so in polling mode reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var server: Http4kServer

    /**
     * Decodes a pushed transaction body with kotlinx serialization; the CatchLensFailure filter in
     * initApp answers a lens failure with a 500.
     */
    val ASLens: BiDiBodyLens<ASTransaction> = Body.auto<ASTransaction>().toLens()

    /**
     * Lenient parsing lets a hand-edited config contain comments and trailing commas; the
     * pretty-print settings only shape encoded output.
     */
    val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        allowComments = true
        allowTrailingComma = true
    }

    lateinit var mxClient: MatrixClient
    lateinit var db: Database
    lateinit var config: BridgeConfig
    lateinit var toMinecraft: ToMinecraft

    /**
     * Becomes true only when both hs_token and port are configured; it decides the receive mode,
     * the tables created and the bot's user id.
     */
    var appservice = false

    /**
     * Rebuilt from config.rules on every successful loadConfig.
     */
    val rules = mutableListOf<CompiledRule>()

    val offlineMessages = mutableListOf<Pair<UUID, class_2561>>()

    fun init(toMinecraft: ToMinecraft) {
        // Assigned first: loadConfig stops the game through it when it has just written the default.
        this.toMinecraft = toMinecraft
        // loadConfig returns false only when the file is missing; a malformed file throws out of
        // init instead.
        if (!loadConfig(true))
            return

        mxClient = MatrixClient(Uri.of(config.server_uri), config.as_token)
        db = Database(config.jdbc)

        // For example, an hs_token with no port leaves the bridge in polling mode.
        if (config.hs_token != null && config.port != null)
            appservice = true
        // Must follow the appservice decision, which picks the tables, and precede the server or
        // thread, which both use them.
        initDb()
        if (appservice) {
            server = initApp().asServer(ApacheServer(config.port!!)).start()
        } else {
            thread(name = "mxClient") {
                // Seeds next_batch with the stored token, so the first request continues from
                // where the last run stopped.
                var sync = SyncResponse(db.query("SELECT v FROM meta WHERE k='sync_batch'").getString(1), null)
                while (true) {
                    try {
                        // On failure sync keeps its old value, so the retry after 30 seconds asks
                        // from the same position.
                        sync = mxClient.sync(sync.next_batch)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logger.error("error in sync response, sleeping for 30s")
                        Thread.sleep(30_000)
                        continue
                    }
                    // Stripped invite-state events carry no id, timestamp or unsigned data, so
                    // they get an empty id, -1 and null.
                    sync.rooms?.invite?.forEach { (roomId, room) ->
                        room.invite_state.events.map {
                            ClientEvent(
                                it.content,
                                "",
                                -1,
                                roomId,
                                it.sender,
                                it.state_key,
                                it.type,
                                null
                            )
                        }.forEach {
                            when (it.type) {
                                "m.room.member" -> {
                                    MxEvents.memberEvent(it)
                                }
                                "m.room.message" -> {
                                    MxEvents.roomMessageEvent(it)
                                }
                                else -> {
                                    if (config.debug)
                                        logger.info(it.toString())
                                }
                            }
                        }
                    }
                    sync.rooms?.join?.forEach { (roomId, room) ->
                        room.timeline?.events?.map {
                            ClientEvent(
                                it.content,
                                it.event_id,
                                it.origin_server_ts,
                                roomId,
                                it.sender,
                                it.state_key,
                                it.type,
                                it.unsigned
                            )
                        }?.forEach {
                            when (it.type) {
                                "m.room.member" -> {
                                    MxEvents.memberEvent(it)
                                }
                                "m.room.message" -> {
                                    MxEvents.roomMessageEvent(it)
                                }
                                else -> {
                                    if (config.debug)
                                        logger.info(it.toString())
                                }
                            }
                        }
                    }
                    // Saved only after the whole batch is dispatched, so a crash mid-batch makes
                    // the next run request that batch again.
                    db.execute("INSERT OR REPLACE INTO meta VALUES ('sync_batch', ?)", sync.next_batch)
                }
            }
        }
        // With prefix "mc_" on server "example.org", the appservice bot is "@mc_bot:example.org",
        // while in polling mode the logged-in user is "@mc_:example.org".
        if (appservice) {
            mxClient.setDisplayname("@" + config.prefix + "bot:" + config.server_name, config.displayname)
        } else {
            mxClient.setDisplayname("@" + config.prefix + ":" + config.server_name, config.displayname)
        }
        logger.info("bridge started")
    }

    fun initDb() {
        // The chats table is created only in appservice mode.
        if (appservice) {
            db.execute(
                "CREATE TABLE IF NOT EXISTS \"chats\" (\n" +
                        "\t\"mxid\"\tTEXT NOT NULL,\n" +
                        "\t\"uuid\"\tTEXT NOT NULL,\n" +
                        "\t\"room_id\"\tTEXT UNIQUE\n" +
                        ")"
            )
        }
        db.execute(
            "CREATE TABLE IF NOT EXISTS \"meta\" (\n" +
                    "\t\"k\"\tTEXT UNIQUE,\n" +
                    "\t\"v\"\tTEXT,\n" +
                    "\tPRIMARY KEY(\"k\")\n" +
                    ")"
        )
        // The messages table is created only when ServerMain.useChatMod is set.
        if (ServerMain.useChatMod) {
            db.execute(
                "CREATE TABLE IF NOT EXISTS \"messages\" (\n" +
                        "\t\"msg_id\" NUMBER,\n" +
                        "\t\"event_id\" TEXT\n" +
                        ")"
            )
        }
        // The primary key on mxid allows one permission row per Matrix user.
        db.execute(
            "CREATE TABLE IF NOT EXISTS \"matrix_ops\" (\n" +
                    "\t\"mxid\"\tTEXT UNIQUE,\n" +
                    "\t\"permission_level\"\tNUMBER,\n" +
                    "\t\"room_id\"\tTEXT,\n" +
                    "\tPRIMARY KEY(\"mxid\")\n" +
                    ")"
        )
    }

    fun loadConfig(saveDefault: Boolean): Boolean {
        val configLocation = FabricLoader.getInstance().configDir.resolve("matrix-minecraft-bridge.json")
        try {
            config = json.decodeFromString(Files.readString(configLocation))

            // Cleared first so a reload replaces the rules instead of adding them again.
            if (rules.isNotEmpty()) {
                rules.clear()
            }

            config.rules?.forEach { rule ->
                if (rules.add(rule.compile())) {
                    logger.info("added rule for " + rule.prefix)
                }
            }

        } catch (e: NoSuchFileException) {
            if (saveDefault) {
                // If the bundled example is not found, nothing is written, but the error is still
                // logged and the game still stops.
                ClassLoader.getSystemResourceAsStream("assets/matrix-minecraft-bridge/example.json")?.let {
                    var conf = it.bufferedReader().use { reader -> reader.readText() }
                    // every RANDOM placeholder gets its own freshly generated secret
                    conf = conf.replace("RANDOM".toRegex()) {
                        // Each placeholder becomes 32 random bytes in base64, which is 44
                        // characters.
                        ByteArray(32).also { bytes -> SecureRandom().nextBytes(bytes) }.base64Encode()
                    }
                    Files.writeString(configLocation, conf)
                }
                logger.error("config missing, wrote default config to config/matrix-minecraft-bridge.json")
                // Stops the server so the admin can fill in the new file before the next start.
                toMinecraft.stop()
            }
            // Returns false whether or not a default was written, so init skips everything after
            // loadConfig.
            return false
        }
        return true
    }

    /** The last transaction handled: the homeserver sends them in order and sends one again until it is accepted. */
    private var lastTxnId: String? = null

    /**
     * Events go to the same handlers as in polling mode. The id is recorded only after every event
     * has been dispatched, so a transaction whose handling throws is handled in full again when
     * resent.
     */
    fun transaction(req: Request): Response {
        val txnId = req.path("txnId")
        // A transaction sent again after its answer was lost is accepted without handling its events twice.
        if (txnId == lastTxnId) return OK()
        ASLens(req).events!!.forEach {
            when (it.type) {
                "m.room.member" -> {
                    MxEvents.memberEvent(it)
                }
                "m.room.message" -> {
                    MxEvents.roomMessageEvent(it)
                }
                else -> {
                    if (config.debug)
                        logger.info(it.toString())
                }
            }
        }
        lastTxnId = txnId
        return OK()

    }

    /**
     * The appservice endpoints answer success with an empty JSON object.
     */
    fun OK(): Response {
        return Response(Status.OK)
            .contentType(ContentType.APPLICATION_JSON)
            .body("{}")
    }

    /**
     * Any path or method not routed gets a Matrix-style M_UNRECOGNIZED error with 404.
     */
    fun unknown(req: Request): Response {
        if (config.debug)
            logger.debug(req.bodyString())
        return Response(Status.NOT_FOUND)
            .contentType(ContentType.APPLICATION_JSON)
            .body(
                """{"errcode":"M_UNRECOGNIZED","error":"Unknown endpoint"}"""
            )
    }

    private fun initApp(): HttpHandler {
        // Filters apply from the outside in: lens failures are caught around everything. The
        // bearer check against hs_token then rejects unauthenticated requests before routing, so
        // ping and transactions are reachable only by the homeserver holding that token.
        return ServerFilters.CatchLensFailure { _, e ->
            e.printStackTrace()
            Response(Status.INTERNAL_SERVER_ERROR)
        }
            .then(ServerFilters.BearerAuth(config.hs_token!!))
            .then(
                routes(
                    "/_matrix/app/v1/ping" bind Method.POST to { OK() },
                    "/_matrix/app/v1/transactions/{txnId}" bind Method.PUT to ::transaction,
                    orElse bind ::unknown
                )
            )
    }
}
