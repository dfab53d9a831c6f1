/*
 * Reads the reduced-motion preference in a different way on each system. macOS and GNOME are
 * queried by running a command-line tool, whose text output parseMac or parseGnome maps to a
 * Boolean. Windows is queried through a JNA binding to user32. Anything thrown, a failed call, a
 * nonzero exit or unrecognised output gives null.
 */
package com.allavel.launcher.core.platform

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

/**
 * Reads the operating system's reduced-motion preference, which each platform
 * stores differently.
 */
object SystemMotion {
    private val log = LoggerFactory.getLogger(SystemMotion::class.java)

    /**
     * Whether animation is currently reduced. Returns `null` when the
     * preference cannot be read.
     */
    fun prefersReducedMotion(os: OsFamily = Platform.current.os): Boolean? = runCatching {
        when (os) {
            // On macOS a reduceMotion value of "1" or "true" means reduced motion, so it is
            // returned without inverting.
            OsFamily.MACOS -> parseMac(run("defaults", "read", "com.apple.universalaccess", "reduceMotion"))
            // GNOME stores the opposite flag, so parseGnome inverts it: the gsettings output
            // "false" becomes true.
            OsFamily.LINUX -> parseGnome(run("gsettings", "get", "org.gnome.desktop.interface", "enable-animations"))
            OsFamily.WINDOWS ->
                // SPI_GETCLIENTAREAANIMATION reports `false` when the user has
                // shut animations off -- which is the reduced-motion request.
                User32Motion.INSTANCE.let { user32 ->
                    val enabled = IntByReference()
                    val ok = user32.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, enabled, 0)
                    // A false return means the call did not fill enabled, so null is returned.
                    if (ok) enabled.value == 0 else null
                }
        }
    }.onFailure {
        log.debug("Could not read the system animation setting: {}", it.toString())
    }.getOrNull()

    fun parseMac(output: String?): Boolean? = when (output?.trim()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> null
    }

    fun parseGnome(output: String?): Boolean? = when (output?.trim()) {
        "false" -> true // animations disabled => reduced motion
        "true" -> false
        else -> null
    }

    /**
     * Standard error is merged into the output, and the command gets at most two seconds. Only
     * exit code 0 returns the text; otherwise the result is null.
     */
    private fun run(vararg command: String): String? {
        val out = ProcessOutput.collect(
            ProcessBuilder(*command).redirectErrorStream(true).start(),
            timeout = 2, unit = TimeUnit.SECONDS,
        )
        return if (out.exitCode == 0) out.output else null
    }

    private interface User32Motion : StdCallLibrary {
        fun SystemParametersInfoW(uiAction: Int, uiParam: Int, pvParam: IntByReference, fWinIni: Int): Boolean

        companion object {
            /**
             * The library is loaded lazily, so user32 is loaded only when Windows is first
             * queried.
             */
            val INSTANCE: User32Motion by lazy { Native.load("user32", User32Motion::class.java) }
        }
    }

    private const val SPI_GETCLIENTAREAANIMATION = 0x1042
}
