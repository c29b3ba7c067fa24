/*
 * Carries out the ToMinecraft calls on the running server held in ServerMain.minecraft.
 * Matrix-side code can use it to broadcast chat, message or sound one player, look up profiles,
 * run commands and stop the server. A player lookup by name or UUID gives null when no player is
 * found. In that case, the single-player methods return without doing anything.
 */
package hu.gardalin.matrixmc

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.class_2168
import net.minecraft.class_2561
import net.minecraft.class_2767
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3414
import net.minecraft.class_3419
import net.minecraft.class_6880

object ServerToMinecraft : ToMinecraft {
    override fun sendMessage(mxid: String, displayname: String, text: String) {
        // Appends the pieces as plain text; for example, display name D and text hi give "D: hi".
        val msg = class_2561.method_43473().method_27693(displayname).method_27693(": ").method_27693(text)
        ServerToMinecraft.sendMessage(msg)
    }

    override fun sendMessage(msg: class_2561) {
        ServerMain.minecraft.method_3760().method_14571().forEach { player ->
            player.method_64398(msg)
        }

        // The server log shows it too.
        ServerMain.minecraft.method_43496(msg)
    }

    override fun getProfile(name: String): GameProfile? {
        return ServerMain.minecraft.method_3760().method_74003(name)?.method_7334()
    }

    override fun getProfile(uuid: UUID): GameProfile? {
        return ServerMain.minecraft.method_3760().method_14602(uuid)?.method_7334()
    }

    // commands from Matrix are executed as server command source
    override fun runCommand(mxid: String, cmd: String) {
        // The command runs with the server's own command source, whichever Matrix user sent it.
        val src : class_2168 = ServerMain.minecraft.method_3739()

        ServerMain.minecraft.method_3734().method_44252(src, cmd)
    }

    override fun sendPM(uuid: UUID, msg: class_2561) {
        // An offline player gets nothing, and the message is not kept for later.
        val p : class_3222 = ServerMain.minecraft.method_3760().method_14602(uuid) ?: return
        p.method_64398(msg)
    }

    override fun isOnline(uuid: UUID): Boolean {
        return ServerMain.minecraft.method_3760().method_14602(uuid) != null
    }

    override fun playerList(): List<GameProfile> {
        // Returns the profiles of the players listed at the moment of the call.
        return ServerMain.minecraft.method_3760().method_14571().stream().map { it.method_7334() }.toList()
    }

    override fun pling(uuid: UUID) {
        val p = ServerMain.minecraft.method_3760().method_14602(uuid) ?: return
        // The sound packet goes out only through this player's own field, at the three coordinates
        // read from method_73189. Other players do not get it. Volume and pitch are both 1, and
        // the seed is 0.
        p.field_13987.method_14364(
            class_2767(
                class_6880.method_40223(class_3414.method_47909(class_2960.method_60654("minecraft:block.note_block.pling"), 1f)),
                class_3419.field_15248,
                p.method_73189().field_1352, p.method_73189().field_1351, p.method_73189().field_1350,
                1f, 1f,
                0L)
        )
    }

    override fun stop() {
        ServerMain.minecraft.method_3782()
    }

}
