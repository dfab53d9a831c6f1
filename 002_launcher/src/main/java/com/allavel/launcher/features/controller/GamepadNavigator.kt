package com.allavel.launcher.features.controller

import kotlin.math.abs

/**
 * Turns polled [PadState]s into navigation actions: buttons fire on the rising
 * edge, the D-pad and the left stick act as a held direction that auto-repeats,
 * button 0x1000 is SELECT, 0x2000 is BACK and 0x10 opens the menu.
 */
class GamepadNavigator(
    private val initialDelayMs: Long = 400,
    private val repeatMs: Long = 130,
    // fraction of full deflection that counts as a direction
    private val deadzone: Float = 0.5f,
) {
    /** Pure: the direction the D-pad or the stick points at, or null inside the dead-zone. */
    fun direction(s: PadState): NavAction? {
        // The D-pad bits are checked before the stick, so the D-pad wins. If opposite bits are
        // both set, UP and LEFT win.
        if ((s.buttons and 0x1) != 0) return NavAction.UP
        if ((s.buttons and 0x2) != 0) return NavAction.DOWN
        if ((s.buttons and 0x4) != 0) return NavAction.LEFT
        if ((s.buttons and 0x8) != 0) return NavAction.RIGHT
        // With the default 0.5 the limit is 16383.5 out of a full axis of 32767.
        val limit = deadzone * 32767
        val ax = abs(s.lx.toFloat())
        val ay = abs(s.ly.toFloat())
        if (ax < limit && ay < limit) return null
        // Equal deflection counts as horizontal, and a positive ly means UP.
        return if (ax >= ay) if (s.lx > 0) NavAction.RIGHT else NavAction.LEFT
        else if (s.ly > 0) NavAction.UP else NavAction.DOWN
    }

    private var previousButtons = 0
    private var held: NavAction? = null
    private var nextRepeatAt = 0L

    fun update(s: PadState, now: Long): List<NavAction> {
        val out = ArrayList<NavAction>(2)
        // These are the bits set now but not on the last call. For example, 0x1000 followed by
        // 0x3000 gives 0x2000.
        val pressed = s.buttons and previousButtons.inv()
        previousButtons = s.buttons
        if ((pressed and 0x1000) != 0) out.add(NavAction.SELECT)
        if ((pressed and 0x2000) != 0) out.add(NavAction.BACK)
        if ((pressed and 0x10) != 0) out.add(NavAction.MENU)
        val dir = direction(s)
        when {
            dir == null -> held = null
            dir != held -> {
                held = dir
                nextRepeatAt = now + initialDelayMs
                out.add(dir)
            }
            // A direction held from t=0 with the defaults fires at 0, 400, 530 and 660 ms.
            now >= nextRepeatAt -> {
                nextRepeatAt = now + repeatMs
                out.add(dir)
            }
        }
        return out
    }

    fun reset() {
        previousButtons = 0
        held = null
    }
}
