package com.allavel.launcher.features.hosting.local

/**
 * Reads tick-rate samples and lag warnings from a server's console: the answer to `tick query`
 * (vanilla 1.20.3+), Paper's `tps` and spark's `spark tps`. One parser per server run.
 */
class TickParser {
    /** "Can't keep up!" lines seen so far. */
    var lagWarnings: Int = 0
        private set

    /** Set after spark's "TPS from last 5s…" header: the next line holds the numbers. */
    private var sparkPending = false

    /** Target tick rate from the last `tick query` answer, waiting for its time-per-tick line. */
    private var targetRate: Double? = null

    /** Feeds one cleaned console line; returns a sample when the line completes one. */
    fun feed(line: String, fromPoll: Boolean): TickSample? {
        val now = System.currentTimeMillis()
        if (LAG.containsMatchIn(line)) lagWarnings++
        if (sparkPending) {
            sparkPending = false
            numbers(line).firstOrNull()?.let { return TickSample(it.coerceAtMost(20.0), null, now, TickSample.Source.SPARK) }
        }
        if (SPARK_HEADER.containsMatchIn(line)) {
            sparkPending = true
            return null
        }
        PAPER.find(line)?.let { m ->
            numbers(m.groupValues[1]).firstOrNull()?.let { return TickSample(it, null, now, TickSample.Source.PAPER_TPS) }
        }
        TARGET.find(line)?.let { m ->
            targetRate = m.groupValues[1].toDoubleOrNull()
            return null
        }
        AVERAGE.find(line)?.let { m ->
            val mspt = m.groupValues[1].toDoubleOrNull() ?: return null
            val target = targetRate ?: 20.0
            // A tick faster than the target budget still runs at the target rate.
            val tps = if (mspt <= 0.0) target else minOf(target, 1000.0 / mspt)
            return TickSample(tps, mspt, now, TickSample.Source.TICK_QUERY)
        }
        return null
    }

    /** Whether [line] belongs to the answer of a launcher tps poll. */
    fun isPollOutput(line: String): Boolean =
        SPARK_HEADER.containsMatchIn(line) || PAPER.containsMatchIn(line) || TARGET.containsMatchIn(line) ||
            AVERAGE.containsMatchIn(line) || POLL_OTHER.any { it.containsMatchIn(line) } ||
            (line.isNotBlank() && line.trim().split(',').all { it.trim().trimStart('*').toDoubleOrNull() != null })

    private fun numbers(text: String): List<Double> =
        NUMBER.findAll(text).mapNotNull { it.value.toDoubleOrNull() }.toList()

    companion object {
        private val LAG = Regex("""Can't keep up!""")
        private val SPARK_HEADER = Regex("""TPS from last 5s""")
        private val PAPER = Regex("""TPS from last 1m, 5m, 15m:\s*(.+)""")
        private val TARGET = Regex("""Target tick rate:\s*([0-9.]+)""")
        private val AVERAGE = Regex("""Average time per tick:\s*([0-9.]+)\s*ms""")
        private val NUMBER = Regex("""[0-9]+(?:\.[0-9]+)?""")
        private val POLL_OTHER = listOf(
            Regex("""Tick durations \(min/med/95%ile/max ms\)"""),
            Regex("""The game is running normally"""),
            Regex("""Percentiles:"""),
        )

        /** Commands that name the server's own tick-rate report, or null when it has none. */
        fun pollCommand(software: String, minecraftVersion: String, hasSpark: Boolean): String? {
            if (hasSpark) return "spark tps"
            val id = software.lowercase()
            if (id in PAPER_FAMILY) return "tps"
            return if (atLeast(minecraftVersion, 1, 20, 3)) "tick query" else null
        }

        private val PAPER_FAMILY = setOf("paper", "purpur", "folia", "pufferfish", "leaf")

        private fun atLeast(version: String, major: Int, minor: Int, patch: Int): Boolean {
            val parts = version.split('.', '-').mapNotNull { it.toIntOrNull() }
            if (parts.isEmpty()) return false
            val v = listOf(parts.getOrElse(0) { 0 }, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
            val want = listOf(major, minor, patch)
            for (i in 0..2) if (v[i] != want[i]) return v[i] > want[i]
            return true
        }
    }
}
