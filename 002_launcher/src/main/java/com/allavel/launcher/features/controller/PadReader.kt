package com.allavel.launcher.features.controller

/**
 * A source of raw gamepad state.
 *
 * [read] returns a [PadState] for a controller at the slot, or null if
 * none was found there.
 */
interface PadReader {
	/**
	 * describe() counts slots from 1, so slot 0 reads "XInput 1"; scanSlots() returns slots unless
	 * overridden.
	 */
	fun read(slot: Int): PadState?

	/** The slot indices to scan; defaults to [slots]. */
	fun scanSlots(): Iterable<Int> = slots

	/** A short human label for the pad at [slot]. */
	fun describe(slot: Int): String = "Xbox-compatible controller (XInput ${slot + 1})"

	/** The slot indices this reader probes. XInput-style fixed 0..3 by default. */
	val slots: IntRange get() = 0..3
}
