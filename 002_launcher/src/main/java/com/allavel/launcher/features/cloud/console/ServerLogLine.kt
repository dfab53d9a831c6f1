package com.allavel.launcher.features.cloud.console

import com.allavel.launcher.game.launch.LogLevel

/** Pure classifiers over server console lines. */
object ServerLogLine {

    // `[HH:MM:SS LEVEL]: message`
    val PAPER = Regex("^\\[(\\d{2}:\\d{2}:\\d{2}) (INFO|WARN|ERROR|FATAL)\\]: ")

    // Threaded console output:
    //   `[16:13:58] [Server thread/INFO]: ...`
    //   `[16:30:55] [pool-3-thread-1/INFO] (FriendsBackend): ...`
    val THREADED = Regex(
        "^\\[([0-9A-Za-z:. ]{5,30})\\] \\[([^\\]/]{1,60})/(INFO|WARN|ERROR|FATAL)\\](?: \\(([A-Za-z0-9_.\\-/ ]{1,60})\\))?:? ",
    )

    // Trace-shaped lines: `at ...` frames, `Caused by:`, the `... N more` suppression and
    // exception headers are classified as ERROR.
    private val TRACE = Regex(
        "^(\\s+at [\\w\$.<>/]|Caused by: |\\s*\\.\\.\\. \\d+ more\$|[\\w\$]+(\\.[\\w\$]+)+(Exception|Error)(: |\$))",
    )

    fun level(line: String): LogLevel {
        val explicit = PAPER.find(line)?.groupValues?.get(2)
            ?: THREADED.find(line)?.groupValues?.get(3)
        // The captured group only allows INFO, WARN, ERROR or FATAL; each must exist in LogLevel
        // or enumValueOf throws.
        if (explicit != null) return enumValueOf(explicit)
        // Only reached without a level prefix; "\tat a.B.run(B.java:5)" or "Caused by: ..." gives
        // ERROR.
        if (TRACE.containsMatchIn(line)) return LogLevel.ERROR
        return LogLevel.UNKNOWN
    }
}
