package com.allavel.launcher.game.launch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-instance in-memory game log. A fixed-capacity buffer of numbered
 * [LogLine]s plus a revision counter the UI observes to re-read.
 *
 * Indices are monotonic and never reused, so a reader that remembers the
 * last index it saw can ask for exactly what arrived since — even after
 * the oldest lines have been evicted, [since] never returns a stale or
 * doubled line.
 */
class GameLogBuffer(
    private val capacity: Int = 50_000,
) {
    private val lines = ArrayDeque<LogLine>()
    private var nextIndex = 0L

    private val _revision = MutableStateFlow(0L)

    /**
     * Advances on every [append]. The log itself is read through
     * [since]/[all], never this flow's payload, so slow collectors may
     * simply skip intermediate values.
     */
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Appends one parsed log line and returns it. [message] is passed
     * through [SessionIdRedactor] before storage. Evicts the oldest lines
     * once [capacity] is exceeded.
     */
    fun append(
        level: LogLevel,
        message: String,
        thread: String? = null,
        logger: String? = null,
        timestamp: Long? = null,
        source: LogSource = LogSource.GAME,
    ): LogLine {
        val line: LogLine
        synchronized(this) {
            line =
                LogLine(
                    index = nextIndex++,
                    level = level,
                    message = SessionIdRedactor.redact(message),
                    thread = thread,
                    logger = logger,
                    timestamp = timestamp,
                    source = source,
                )
            lines.addLast(line)
            // Example: with capacity 3 holding indices 5, 6 and 7, appending 8 evicts 5.
            while (lines.size > capacity) lines.removeFirst()
        }
        // Outside the synchronized block: StateFlow is thread-safe itself,
        // and nothing about the buffer's own consistency depends on it.
        _revision.value = line.index + 1
        return line
    }

    /**
     * Lines with [LogLine.index] >= [fromIndex] that are still buffered.
     * Lines evicted before [fromIndex] was ever read are simply absent —
     * this returns what exists now, not a guarantee of contiguity.
     */
    fun since(fromIndex: Long): List<LogLine> =
        synchronized(this) {
            // A fromIndex past the newest line returns empty instead of an out-of-range subList.
            if (lines.isEmpty() || fromIndex > lines.last().index) return emptyList()
            // A fromIndex before the oldest buffered line is clamped to the
            // start, returning everything still present.
            val adjustedFrom = (fromIndex - lines.first().index).coerceAtLeast(0)
            // Copied inside the lock so callers never see later appends or evictions.
            lines.subList(adjustedFrom.toInt(), lines.size).toList()
        }

    /**
     * Only what is still buffered, not every line since the process started.
     */
    fun all(): List<LogLine> = since(0)

    /**
     * Whether any *currently buffered* [LogLine.message] contains
     * [text] (a plain substring match — callers pass literal text, not
     * a regex). Not independent of eviction: matches what this buffer
     * still holds, not everything the process ever logged.
     */
    fun contains(text: String): Boolean =
        synchronized(this) {
            lines.any { it.message.contains(text) }
        }
}
