package com.allavel.launcher.features.controller

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/**
 * The connected-controller set, via Raw Input.
 *
 * Device list entries are 16 bytes on x64: the device handle at 0,
 * dwType at 8.
 */
object RawInputControllers {

	private const val RIM_TYPEHID = 2
	private const val RIDI_DEVICEINFO = 0x2000000B
	private const val LIST_ENTRY = 16
	private const val DEVICE_INFO = 32

	/** GetRawInputDeviceList and GetRawInputDeviceInfoW, or null when user32 can't provide them. */
	private val functions: Pair<Function, Function>? by lazy {
		// Any load failure yields null, so list() returns null instead of throwing.
		runCatching {
			NativeLibrary.getInstance("user32").let {
				it.getFunction("GetRawInputDeviceList") to it.getFunction("GetRawInputDeviceInfoW")
			}
		}.getOrNull()
	}

	/**
	 * The hDevice set of connected gamepads/joysticks. Null when Raw
	 * Input is unavailable or the query fails — not the same as
	 * "nothing connected".
	 */
	fun connected(): Set<Long>? {
		val (getList, getInfo) = functions ?: return null

		val n = IntByReference()
		// With a null buffer only the count is filled; a nonzero result means failure.
		if (getList.invokeInt(arrayOf(null, n, LIST_ENTRY)) != 0) return null
		if (n.value == 0) return emptySet()

		// Four spare entries absorb devices attached between calls: 3 devices gives 7 × 16 = 112
		// bytes.
		val list = Memory(LIST_ENTRY * (n.value + 4L)) // room for a few extra devices
		n.value = n.value + 4
		val got = getList.invokeInt(arrayOf(list, n, LIST_ENTRY))
		// got is the number of entries written, possibly fewer than the capacity.
		if (got < 0) return null

		val out = HashSet<Long>()
		val info = Memory(DEVICE_INFO.toLong())
		val size = IntByReference()
		for (i in 0 until got) {
			val base = i.toLong() * LIST_ENTRY
			if (list.getInt(base + 8) != RIM_TYPEHID) continue
			val device = list.getPointer(base)
			info.clear()
			// info is reused, so cbSize and size are reset to 32 before every call.
			info.setInt(0, DEVICE_INFO)
			size.value = DEVICE_INFO
			if (getInfo.invokeInt(arrayOf(device, RIDI_DEVICEINFO, info, size)) <= 0) continue
			// HID usage page 0x01 with usage 0x04 (joystick) or 0x05 (gamepad).
			val usagePage = info.getShort(20).toInt() and 0xFFFF
			val usage = info.getShort(22).toInt() and 0xFFFF
			val isJoystick = usagePage == 0x01 && (usage == 0x04 || usage == 0x05)
			if (isJoystick) out.add(Pointer.nativeValue(device))
		}
		return out
	}
}
