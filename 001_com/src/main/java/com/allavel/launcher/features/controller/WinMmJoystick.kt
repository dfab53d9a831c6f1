package com.allavel.launcher.features.controller

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.IntRange

/**
 * Reads up to 16 joystick/gamepad devices through the classic Windows Multimedia joystick API
 * (`winmm.dll`), bound via JNA. Any failure (library absent, no device) reports "no signal"
 * rather than throwing, so the controller layer simply stays inactive.
 */
class WinMmJoystick private constructor(
    lib: NativeLibrary,
    /** Raw Input controller ids, handed to [WinMmScanPolicy] on each rescan. */
    private val controllers: () -> Set<Long>? = RawInputControllers::connected,
) : PadReader {

    private val getPosEx: Function = lib.getFunction("joyGetPosEx")
    private val getDevCaps: Function = lib.getFunction("joyGetDevCapsW")
    /**
     * Optional export: when absent, rescans skip the driver refresh.
     */
    private val configChanged: Function? =
        runCatching { lib.getFunction("joyConfigChanged") }.getOrNull()

    /** Cached capability sets per attached slot; dropped when a read starts failing. */
    private val caps = ConcurrentHashMap<Int, Caps>()
    /**
     * If joyGetNumDevs cannot be called, 16 slots are assumed; any result is clamped to 0..16.
     */
    private val count = runCatching { lib.getFunction("joyGetNumDevs").invokeInt(arrayOf()) }
        .getOrDefault(16)
        .coerceIn(0, 16)

    /** Decides when and which slots to rescan. See [WinMmScanPolicy]. */
    private val policy = WinMmScanPolicy(count)

    override val slots: IntRange get() = 0 until count

    override fun read(slot: Int): PadState? {
        // JOYINFOEX layout: dwSize@0 dwFlags@4 dwXpos@8 dwYpos@12 ... dwButtons@32
        // dwButtonNumber@36 dwPOV@40. JOY_RETURNALL asks for every field we decode.
        val info = Memory(JOYINFOEX_SIZE.toLong()).apply {
            // Unset fields stay zero; dwSize must equal the struct size for the call to accept the
            // buffer.
            clear()
            setInt(0, JOYINFOEX_SIZE)
            setInt(4, JOY_RETURNALL)
        }
        // A nonzero result means no reading for this slot.
        if (getPosEx.invokeInt(arrayOf(slot, info)) != 0) {
            // Dropping caps makes a device plugged into the same slot later get its own caps read.
            caps.remove(slot) // disconnected — caps are read again once it answers
            return null
        }
        // Caps are read on the first successful poll; if that fails, no state is reported even
        // though the position was read.
        val c = caps[slot] ?: capsOf(slot)?.also { caps[slot] = it } ?: return null
        return WinMmMapping.toPad(
            layout = c.layout,
            rawButtons = info.getInt(32),
            povCentiDegrees = info.getInt(40),
            x = info.getInt(8),
            y = info.getInt(12),
            xRange = c.xRange,
            yRange = c.yRange,
        )
    }

    override fun describe(slot: Int): String {
        // Before any successful read, only a generic name is available; slot numbers are shown
        // 1-based.
        val c = caps[slot] ?: return "Windows game controller ${slot + 1}"
        return ("${c.layout.label} (Windows game controller ${slot + 1}, " +
            "VID %04X PID %04X, %d buttons)").format(c.vendorId, c.productId, c.buttons)
    }

    override fun scanSlots(): Iterable<Int> {
        // A failing controller lookup is passed on as null rather than thrown.
        val plan = policy.next(
            presentControllers = runCatching { controllers() }.getOrNull(),
            nowMillis = System.currentTimeMillis(),
        )
        if (plan.configChanged) {
            // Best-effort refresh of the driver's device list; failures are ignored.
            runCatching { configChanged?.invokeInt(arrayOf(0)) }
        }
        return plan.slots
    }

    private fun capsOf(slot: Int): Caps? {
        // JOYCAPSW: wMid@0 wPid@2 szPname@4 (WCHAR[32]) wXmin@68 wXmax@72 wYmin@76 wYmax@80
        // ... wNumButtons@92. Total 728 bytes.
        val mem = Memory(JOYCAPSW_SIZE.toLong()).apply { clear() }
        if (getDevCaps.invokeInt(arrayOf(slot.toLong(), mem, JOYCAPSW_SIZE)) != 0) return null
        // Masking reads the 16-bit ids as unsigned, e.g. a raw short of -1 becomes 65535.
        val vendor = mem.getShort(0).toInt() and 0xFFFF
        val product = mem.getShort(2).toInt() and 0xFFFF
        // The name field holds at most 32 wide chars.
        val name = mem.getWideString(4).take(32).trim()
        val xRange = IntRange(mem.getInt(68), mem.getInt(72))
        val yRange = IntRange(mem.getInt(76), mem.getInt(80))
        val buttons = mem.getInt(92)
        // An empty or inverted axis range falls back to 0..65535.
        return Caps(
            vendorId = vendor,
            productId = product,
            name = name,
            buttons = buttons,
            xRange = xRange.takeIf { it.last > it.first } ?: IntRange(0, 0xFFFF),
            yRange = yRange.takeIf { it.last > it.first } ?: IntRange(0, 0xFFFF),
        )
    }

    /** Per-slot capabilities: resolved layout plus the device's real axis geometry. */
    data class Caps(
        val vendorId: Int,
        val productId: Int,
        val name: String,
        val buttons: Int,
        val xRange: IntRange,
        val yRange: IntRange,
    ) {
        val layout: WinMmMapping.Layout get() = WinMmMapping.layoutFor(vendorId)
    }

    companion object {
        private const val JOYINFOEX_SIZE = 52
        private const val JOYCAPSW_SIZE = 728
        private const val JOY_RETURNALL = 0xFF

        /** Binds winmm, or returns null when it is unavailable. */
        fun load(): WinMmJoystick? =
            runCatching { WinMmJoystick(NativeLibrary.getInstance("winmm")) }.getOrNull()
    }
}
