package com.allavel.launcher.features.controller

/**
 * Pure translator from raw WinMm joystick state to a generic [PadState]. WinMm reports buttons as
 * a bitmask and D-pad as a 0..35999 POV (or the centred sentinel), so the button layout depends on
 * the vendor id: Sony and Nintendo ids get their own layouts, everything else the Xbox-style one.
 */
object WinMmMapping {

    enum class Layout(val label: String) {
        XBOX("Game controller"),
        PLAYSTATION("PlayStation controller"),
        NINTENDO("Nintendo controller"),
    }

    // USB vendor ids.
    const val SONY = 0x054C     // 1356
    const val NINTENDO = 0x057E // 1406

    fun layoutFor(vendorId: Int): Layout = when (vendorId) {
        SONY -> Layout.PLAYSTATION
        NINTENDO -> Layout.NINTENDO
        else -> Layout.XBOX
    }

    /** POV 0..35999 in hundredths of a degree (0 = up, clockwise) → HAT bit index
     *  0=UP,1=DOWN,2=LEFT,3=RIGHT. Centred (0xFFFF or anything outside 0..35999) → 0. */
    fun povBits(pov: Int): Int {
        if (pov !in 0..35999) return 0
        var b = 0
        // Each direction spans 135° and the spans overlap, so a diagonal sets two bits: 4500 (45°)
        // sets up and right, giving 0b1001 = 9.
        if (pov <= 6750 || pov >= 29250) b = b or (1 shl 0) // up   (292.5°..360° ∪ 0..67.5°)
        if (pov in 2250..15750) b = b or (1 shl 3)            // right (22.5°..157.5°)
        if (pov in 11250..24750) b = b or (1 shl 1)           // down  (112.5°..247.5°)
        if (pov in 20250..33750) b = b or (1 shl 2)           // left  (202.5°..337.5°)
        return b
    }

    /** Raw axis value within [min,max] → normalised -32768..32767 (centre maps to 0). [invert]
     *  flips the sign (used for Y). Degenerate ranges (max<=min) return 0. */
    fun axis(value: Int, min: Int, max: Int, invert: Boolean): Int {
        if (max <= min) return 0
        // Long arithmetic keeps (value - min) * 65535 from overflowing Int. With the default
        // 0..65535 range, 0 gives -32768, 65535 gives 32767 and 32767 gives -1.
        val n = (value.toLong() - min) * 65535L / (max - min) - 32768L
        val clamped = n.coerceIn(-32768L, 32767L).toInt()
        // Negating -32768 gives 32768, so the inverted value is clamped again to 32767.
        return if (invert) (-clamped).coerceIn(-32768, 32767) else clamped
    }

    // WinMm button index → PadState button bit, per layout.
    private val buttonMaps: Map<Layout, Map<Int, Int>> = mapOf(
        Layout.PLAYSTATION to mapOf(1 to 4096, 2 to 8192, 0 to 16384, 3 to 32768, 8 to 32, 9 to 16),
        Layout.NINTENDO to mapOf(1 to 4096, 0 to 8192, 3 to 16384, 2 to 32768, 8 to 32, 9 to 16),
        Layout.XBOX to mapOf(0 to 4096, 1 to 8192, 2 to 16384, 3 to 32768, 6 to 32, 7 to 16),
    )

    /** Map a full WinMm sample to a [PadState] for the given [layout]. Pure: no Android calls. */
    fun toPad(
        layout: Layout,
        rawButtons: Int,
        povCentiDegrees: Int,
        x: Int,
        y: Int,
        xRange: IntRange = 0..65535,
        yRange: IntRange = 0..65535,
    ): PadState {
        var mask = povBits(povCentiDegrees)
        // Every Layout has an entry, so getValue does not throw here. Buttons missing from the map
        // are ignored.
        for ((mmBit, padBit) in buttonMaps.getValue(layout)) {
            // Button bits are ORed onto the hat bits already in mask.
            if (rawButtons and (1 shl mmBit) != 0) mask = mask or padBit
        }
        return PadState(mask, axis(x, xRange.first, xRange.last, invert = false), axis(y, yRange.first, yRange.last, invert = true))
    }

    /** POV value reported when no hat direction is pressed (0xFFFF). */
    const val POV_CENTERED = 0xFFFF
}
