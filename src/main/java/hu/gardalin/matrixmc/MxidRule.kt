/*
 * Holds one serializable rule for matching Matrix IDs, with a default for every field except the
 * pattern. compile turns it into a CompiledRule, building the Regex and the styled prefix once per
 * call. The rule itself keeps only raw strings.
 */
package hu.gardalin.matrixmc

import kotlinx.serialization.Serializable
import net.minecraft.class_11719
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_2960

@Serializable
class MxidRule(
    val regex: String,
    val prefix: String = "[m]",
    val prefix_hover: String = "Matrix",
    val name_hover: String = "mxid",
    val font: String = "default",
    val pm_allowed: Boolean = true,
    val cmd_allowed: Boolean = true
) {

    // compiles regex, prepares prefix and hoverText and returns CompiledRule to be used
    fun compile(): CompiledRule {
        // An invalid pattern throws here, so a bad regex in the config fails when compile runs
        // rather than at match time.
        val regex = Regex(this.regex)

        var newPrefix = class_2561.method_43473()

        val prefix = class_2561.method_43470(this.prefix)
            .method_27696(
                class_2583.field_24360.method_10949(
                    class_2568.class_10613(class_2561.method_43470(this.prefix_hover))
                ).method_27704(class_11719.class_11721(class_2960.method_60654(this.font)))
            )

        // The styled prefix is a child of an empty component, with a separate plain space after
        // it, so the space does not carry the prefix's hover or font.
        newPrefix = newPrefix.method_10852(prefix).method_27693(" ")
        val hTxt = class_2561.method_43470(this.name_hover)

        return CompiledRule(regex, newPrefix, hTxt, this.pm_allowed, this.cmd_allowed, this)
    }

    constructor() : this("")

    /**
     * MxidRule is not a data class and gets no generated copy, so this one passes every field to a
     * new instance.
     */
    fun copy(): MxidRule {
        return MxidRule(regex, prefix, prefix_hover, name_hover, font, pm_allowed, cmd_allowed)
    }
}
