package com.allavel.launcher.features.controller

import kotlin.ranges.IntRange

/** Pure WinMM controller state -> unified button/axis state. */
object WinMmMapping {
    enum class Layout(val label: String) {
        XBOX("Game controller"),
        PLAYSTATION("PlayStation controller"),
        NINTENDO("Nintendo controller")
    }

    const val POV_CENTERED = 0xFFFF
    const val SONY = 0x054C
    const val NINTENDO = 0x057E

    fun layoutFor(vendorId: Int): Layout = when (vendorId) {
        SONY -> Layout.PLAYSTATION
        NINTENDO -> Layout.NINTENDO
        else -> Layout.XBOX
    }

    // Physical button index -> pad bit, per layout.
    private val buttonMaps: Map<Layout, Map<Int, Int>> = mapOf(
        Layout.PLAYSTATION to mapOf(1 to 0x1000, 2 to 0x2000, 0 to 0x4000, 3 to 0x8000, 8 to 0x0020, 9 to 0x0010),
        Layout.NINTENDO to mapOf(1 to 0x1000, 0 to 0x2000, 3 to 0x4000, 2 to 0x8000, 8 to 0x0020, 9 to 0x0010),
        Layout.XBOX to mapOf(0 to 0x1000, 1 to 0x2000, 2 to 0x4000, 3 to 0x8000, 6 to 0x0020, 7 to 0x0010)
    )

    /** Hundredths of a degree clockwise from north; outside 00000..35999 is centred. */
    fun povBits(pov: Int): Int {
        if (pov !in 0..35999) return 0
        var bits = 0
        // Each direction spans 135 degrees, so diagonals set two bits: 4500 gives up and right.
        if (pov <= 6750 || pov >= 29250) bits = bits or 0x0001     // up
        if (pov in 2250..15750) bits = bits or 0x0008               // right
        if (pov in 11250..24750) bits = bits or 0x0002              // down
        if (pov in 20250..33750) bits = bits or 0x0004              // left
        return bits
    }

    /** Scales a raw axis value into -32768..32767; invert flips the sign. */
    fun axis(value: Int, min: Int, max: Int, invert: Boolean): Int {
        // A zero-width range would divide by zero; reversed bounds also read as centred.
        if (max <= min) return 0
        // Long math keeps (value - min) * 0xFFFF from overflowing; with min 0 and max 0xFFFF, 0
        // maps to -32768 and 0xFFFF to 32767.
        var scaled = (value.toLong() - min) * 0xFFFF / (max - min) - 0x8000
        scaled = scaled.coerceIn(-32768, 32767)
        // Negating -32768 gives 32768, so it is clamped again to 32767.
        if (invert) scaled = (-scaled).coerceIn(-32768, 32767)
        return scaled.toInt()
    }

    fun toPad(
        layout: Layout,
        buttons: Int,
        pov: Int,
        x: Int,
        y: Int,
        xRange: IntRange = 0..0xFFFF,
        yRange: IntRange = 0..0xFFFF,
    ): PadState {
        var bits = 0
        bits = bits or povBits(pov)
        // Pad bits use XInput's wButtons flag values, so WinMM and XInput reads give the same
        // PadState.
        for ((bit, pad) in buttonMaps.getValue(layout)) {
            if (buttons and (1 shl bit) != 0) bits = bits or pad
        }
        return PadState(bits, axis(x, xRange.first, xRange.last, false), axis(y, yRange.first, yRange.last, true))
    }
}
