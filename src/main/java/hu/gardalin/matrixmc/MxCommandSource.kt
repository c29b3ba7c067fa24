/*
 * Wraps a Matrix event so that each component passed to method_43496 is posted back to that
 * event's room as a notice, with both plain and HTML bodies, while all three boolean overrides
 * return true.
 */
package hu.gardalin.matrixmc

import hu.gardalin.matrix.ClientEvent
import net.minecraft.class_2165
import net.minecraft.class_2561

class MxCommandSource(val event: ClientEvent) : class_2165 {
    override fun method_9200(): Boolean {
        return true
    }

    override fun method_9202(): Boolean {
        return true
    }

    override fun method_9201(): Boolean {
        return true
    }

    override fun method_43496(component: class_2561) {
        MatrixMinecraftBridge.mxClient.sendHtmlMessage(event.room_id, component.string, Convert.componentToHtml(component), null, "m.notice")
    }
}
