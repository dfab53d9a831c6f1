/*
 * Wraps the XInputGetState export, found through JNA, and turns its 16-byte state buffer into a
 * PadState; rawResult gives the bare return code instead.
 */
package com.allavel.launcher.features.controller

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary

/** Reads controllers through XInputGetState. */
class XInput private constructor(private val getState: Function) : PadReader {

    companion object {
        const val ERROR_DEVICE_NOT_CONNECTED = 1167

        /**
         * Tries xinput1_4 before xinput9_1_0; a load or lookup failure moves on to the next name,
         * and null means neither worked.
         */
        fun load(): XInput? = listOf("xinput1_4", "xinput9_1_0").firstNotNullOfOrNull {
            runCatching { XInput(NativeLibrary.getInstance(it).getFunction("XInputGetState")) }.getOrNull()
        }

        /** Raw XInputGetState return code for a slot. */
        fun rawResult(x: XInput, slot: Int): Int {
            val state = Memory(16).apply { clear() }
            return x.getState.invokeInt(arrayOf(slot, state))
        }
    }

    override fun read(slot: Int): PadState? {
        val state = Memory(16).apply { clear() }                               // 16-byte XINPUT_STATE
        // Any nonzero return, including ERROR_DEVICE_NOT_CONNECTED, yields null rather than a
        // state.
        if (getState.invokeInt(arrayOf(slot, state)) != 0) return null
        // Buttons are masked with 0xFFFF so the bit field reads unsigned (0x8000 gives 32768, not
        // -32768), while the thumb axes keep their sign.
        return PadState(
            state.getShort(4).toInt() and 0xFFFF,                               // Gamepad.wButtons
            state.getShort(8).toInt(),                                          // sThumbLX
            state.getShort(10).toInt()                                          // sThumbLY
        )
    }
}
