package hu.gardalin.matrixmc

import net.minecraft.class_5250

/**
 * A compiled form of a MxID rule, keeping the original rule
 */
class CompiledRule(
    val regex: Regex, val prefix: class_5250, var name_hover: class_5250,
    val pm_allowed: Boolean, val cmd_allowed: Boolean, val original: MxidRule
) {
    // copies the original rule as well
    fun copy(): CompiledRule {
        // Regex, prefix and components are shared with the copy; only the MxidRule is copied, so
        // changing the copy's rule leaves this one untouched.
        return CompiledRule(regex, prefix, name_hover, pm_allowed, cmd_allowed, original.copy())
    }
}
