/*
 * Keeps two lazily filled caches of Matrix users from the matrix_ops table: all registered mxids,
 * and those whose permission level reaches the value op() writes. It also runs Matrix messages as
 * commands. addMxid and op write the table and then patch the matching cache, so each loads its
 * cache first. On the dedicated server, command() reads the sender's stored level and dispatches
 * the message body with a command source carrying that level and the sender's name; otherwise it
 * passes the body to runCommand.
 */
package hu.gardalin.matrixmc

import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import hu.gardalin.matrix.ClientEvent
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.class_12086
import net.minecraft.class_12094
import net.minecraft.class_2168
import net.minecraft.class_241
import net.minecraft.class_243
import net.minecraft.class_2561

object ManagementRoom {
  // Caches filled from the database on first access
  private val mxids = ArrayList<String>()
  private val ops = ArrayList<String>()

  fun getMxids() : List<String> {
    if (mxids.isEmpty()) {
      // Each row is read once next() has moved onto it; a table with no rows leaves the cache
      // empty, so it is queried again on every call.
      val results = MatrixMinecraftBridge.db.query("SELECT mxid FROM matrix_ops")
      while (results.next()) {
        results.getString(1)?.let { mxids.add(it) }
      }
    }
    return mxids
  }

  fun getOps() : List<String> {
    if (ops.isEmpty()) {
      val results = MatrixMinecraftBridge.db.query("SELECT mxid FROM matrix_ops WHERE permission_level >= ${class_12094.field_63199.method_75026()}")
      while (results.next()) {
        if (results.getString(1) != null) {
          ops.add(results.getString(1))
        }
      }
    }
    return ops
  }

  fun addMxid(mxid: String, roomId: String) {
    // The cache must be loaded before appending: if it were empty, appending first would make it
    // non-empty, and getMxids would then never read the existing rows.
    getMxids()
    MatrixMinecraftBridge.db.execute("INSERT OR REPLACE INTO matrix_ops VALUES (?, 0, ?)", mxid, roomId)
    mxids.add(mxid)
  }

  /**
   * Brigadier handler that returns 1 after raising target to the level getOps filters on, or 0
   * with an error when target is not a known mxid.
   */
  fun op(ctx: CommandContext<class_2168>): Int {
    // Loaded before ops.add for the same reason as in addMxid.
    getOps()
    val target = StringArgumentType.getString(ctx, "target")
    if (!getMxids().contains(target)) {
      ctx.source.method_9213(class_2561.method_43470("That user does not exist"))
      return 0
    }
    MatrixMinecraftBridge.db.execute("UPDATE matrix_ops SET permission_level = ${class_12094.field_63199.method_75026()} WHERE mxid = ?", target)
    ops.add(target)
    ctx.source.method_9226({class_2561.method_43470("Made $target a server operator")}, true)
    return 1
  }

  /**
   * Returns 1 after setting target to field_63196's level and dropping it from the ops cache, or 0
   * if target is not a known mxid.
   */
  fun deop(ctx: CommandContext<class_2168>): Int {
    val target = StringArgumentType.getString(ctx, "target")
    if (!getMxids().contains(target)) {
      ctx.source.method_9213(class_2561.method_43470("That user does not exist"))
      return 0
    }
    MatrixMinecraftBridge.db.execute("UPDATE matrix_ops SET permission_level = ${class_12094.field_63196.method_75026()} WHERE mxid = ?", target)
    ops.remove(target)
    ctx.source.method_9226({class_2561.method_43470("Made $target no longer a server operator")}, true)
    return 1
  }

  fun command(event: ClientEvent) {
    // The message body is the command text; a missing body throws.
    val command = event.content["body"]!!.jsonPrimitive.content
    if (MatrixMinecraftBridge.config.debug) MatrixMinecraftBridge.logger.debug("command from ${event.sender}: $command")

    // On the client the command is sent as the player's own; ServerToMinecraft is only in use on the
    // dedicated server.
    if (MatrixMinecraftBridge.toMinecraft !is ServerToMinecraft) return MatrixMinecraftBridge.toMinecraft.runCommand(event.sender, command)
    // The sender's stored level becomes the permission set of the command source built below.
    val permissionLevel = MatrixMinecraftBridge.db.query("SELECT permission_level FROM matrix_ops WHERE mxid = ?", event.sender).getInt(1)
    ServerMain.minecraft.method_3734().method_44252(class_2168(
      MxCommandSource(event),
      class_243.method_24954(ServerMain.minecraft.method_74945().method_74897()),
      class_241.field_1340,
      ServerMain.minecraft.method_74944(),
      class_12086.method_75010(class_12094.method_75027(permissionLevel)),
      event.sender,
      class_2561.method_43470(event.sender),
      ServerMain.minecraft,
      null
    ), command)
  }
}
