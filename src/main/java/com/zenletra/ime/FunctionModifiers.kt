package com.zenletra.ime

import android.view.KeyEvent

/**
 * Modifiers armed on the function layer. One tap arms a modifier for the next key only (one-shot);
 * a second tap latches it until a third tap releases it.
 */
internal data class FunctionModifiers(
    val shift: Boolean = false,
    val ctrl: Boolean = false,
    val alt: Boolean = false,
    val opt: Boolean = false,
    val command: Boolean = false,
    val win: Boolean = false,
    val latched: Set<FunctionModifier> = emptySet(),
) {
    fun isOn(modifier: FunctionModifier): Boolean = when (modifier) {
        FunctionModifier.SHIFT -> shift
        FunctionModifier.CTRL -> ctrl
        FunctionModifier.ALT -> alt
        FunctionModifier.OPT -> opt
        FunctionModifier.COMMAND -> command
        FunctionModifier.WIN -> win
    }

    /** Off → one-shot → latched → off. */
    fun toggle(modifier: FunctionModifier): FunctionModifiers = when {
        modifier in latched -> withModifier(modifier, false).copy(latched = latched - modifier)
        isOn(modifier) -> copy(latched = latched + modifier)
        else -> withModifier(modifier, true)
    }

    /** Releases every armed modifier that is not latched. */
    fun clearOneShot(): FunctionModifiers =
        FunctionModifier.entries.fold(FunctionModifiers(latched = latched)) { acc, m -> acc.withModifier(m, m in latched) }

    /** KeyEvent meta flags of the armed modifiers; Opt counts as Alt, Command and Win as Meta. */
    fun metaState(): Int {
        var meta = 0
        if (shift) meta = meta or KeyEvent.META_SHIFT_ON
        if (ctrl) meta = meta or KeyEvent.META_CTRL_ON
        if (alt || opt) meta = meta or KeyEvent.META_ALT_ON
        if (command || win) meta = meta or KeyEvent.META_META_ON
        return meta
    }

    private fun withModifier(modifier: FunctionModifier, on: Boolean): FunctionModifiers = when (modifier) {
        FunctionModifier.SHIFT -> copy(shift = on)
        FunctionModifier.CTRL -> copy(ctrl = on)
        FunctionModifier.ALT -> copy(alt = on)
        FunctionModifier.OPT -> copy(opt = on)
        FunctionModifier.COMMAND -> copy(command = on)
        FunctionModifier.WIN -> copy(win = on)
    }
}
