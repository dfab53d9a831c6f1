/*
 * Holds one gamepad snapshot, a button bitmask built from the companion's bit constants plus
 * left-stick axes, replaced through copy rather than mutated.
 */
package com.allavel.launcher.features.controller

/** Raw gamepad state: XInput button bitmask + stick axes (-32767..32767). */
data class PadState(
	val buttons: Int = 0,
	val lx: Int = 0,
	val ly: Int = 0,
) {
	companion object {
		const val DPAD_UP = 0x0001
		const val DPAD_DOWN = 0x0002
		const val DPAD_LEFT = 0x0004
		const val DPAD_RIGHT = 0x0008
		const val START = 0x0010
		const val BACK = 0x0020
		/**
		 * Face buttons use the high bits 0x1000 to 0x8000, so they never overlap the D-pad, Start
		 * or Back bits.
		 */
		const val A = 0x1000
		const val B = 0x2000
		const val X = 0x4000
		const val Y = 0x8000
	}
}
