package com.allavel.launcher.game.launch

/**
 * One captured line of game log output.
 *
 * @property index ingestion order within the session
 * @property level severity; UNKNOWN when the line cannot be classified
 * @property message the rendered text (for structured events, message + stacktrace)
 * @property thread originating thread when structured, else null
 * @property logger logger name when structured, else null
 * @property timestamp epoch millis when structured, else null
 * @property source origin of the line
 */
data class LogLine(
    val index: Long,
    val level: LogLevel,
    val message: String,
    val thread: String? = null,
    val logger: String? = null,
    val timestamp: Long? = null,
    val source: LogSource = LogSource.GAME,
)
