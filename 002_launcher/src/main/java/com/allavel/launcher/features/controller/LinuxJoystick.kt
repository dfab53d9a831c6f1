package com.allavel.launcher.features.controller

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parser of the Linux joystick device interface (struct `js_event`, 8
 * bytes packed: uint32 time, int16 value, uint8 type, uint8 number —
 * all little-endian). Types carry JS_EVENT_INIT in bit 7 (the initial
 * state burst on open); masked off here. Pure functions.
 */
object LinuxJoystick {

	const val EVENT_SIZE = 8

	data class Event(
		val timeMs: Long,
		val value: Int,
		val type: Int,
		val number: Int,
	) {
		/**
		 * Bit 7 is masked off so the initial-state burst on open updates state like live events.
		 */
		val isButton get() = (type and 0x7F) == 0x01
		val isAxis get() = (type and 0x7F) == 0x02
	}

	fun parse(bytes: ByteArray, offset: Int = 0): Event {
		// Throws IndexOutOfBoundsException when fewer than 8 bytes remain after offset.
		val b = ByteBuffer.wrap(bytes, offset, EVENT_SIZE)
			.order(ByteOrder.LITTLE_ENDIAN)
		// Time is read as unsigned, so raw 0xFFFFFFFF becomes 4294967295 rather than -1.
		return Event(
			timeMs = b.int.toLong() and 0xFFFFFFFFL,
			value = b.short.toInt(),
			type = b.get().toInt() and 0xFF,
			number = b.get().toInt() and 0xFF,
		)
	}

	/**
	 * Device button numbers to XInput bits, following the usual numbering
	 * (A0 B1 X2 Y3 … Back6 Start7). Unlisted numbers are ignored.
	 */
	private val buttonBits = mapOf(
		0 to PadState.A, 1 to PadState.B, 2 to PadState.X, 3 to PadState.Y,
		6 to PadState.BACK, 7 to PadState.START,
		// D-pad-as-buttons layouts, harmless if unused:
		11 to PadState.DPAD_LEFT, 12 to PadState.DPAD_RIGHT,
		13 to PadState.DPAD_UP, 14 to PadState.DPAD_DOWN,
	)

	fun apply(state: PadState, e: Event): PadState = when {
		e.isButton -> {
			val bit = buttonBits[e.number]
			// Numbers missing from buttonBits leave the state unchanged.
			if (bit == null) {
				state
			} else if (e.value != 0) {
				state.copy(buttons = state.buttons or bit)
			} else {
				state.copy(buttons = state.buttons and bit.inv())
			}
		}
		e.isAxis -> when (e.number) {
			0 -> state.copy(lx = e.value)       // X
			// -32768 is clamped first so the negated value stays within -32767..32767.
			1 -> state.copy(ly = -(e.value.coerceAtLeast(-32767))) // Y up = +
			// D-pad as axes: hat X = 6, hat Y = 7
			6 -> state.copy(buttons = state.buttons and (PadState.DPAD_LEFT or PadState.DPAD_RIGHT).inv() or
				when {
					// Both directions are cleared first, so a centred hat (-16384..16384) releases
					// them and only past half deflection sets one.
					e.value < -16384 -> PadState.DPAD_LEFT
					e.value > 16384 -> PadState.DPAD_RIGHT
					else -> 0
				})
			7 -> state.copy(buttons = state.buttons and (PadState.DPAD_UP or PadState.DPAD_DOWN).inv() or
				when {
					e.value < -16384 -> PadState.DPAD_UP
					e.value > 16384 -> PadState.DPAD_DOWN
					else -> 0
				})
			else -> state
		}
		else -> state
	}
}
