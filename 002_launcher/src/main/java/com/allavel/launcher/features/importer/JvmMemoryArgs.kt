package com.allavel.launcher.features.importer

/**
 * Splits `-Xms`/`-Xmx` memory flags out of a JVM argument string, returning the heap limits in MiB
 * and the remaining arguments.
 */
internal object JvmMemoryArgs {

    /** The result of [split]: the recognised heap limits (null when absent/unparseable) and the
     *  remaining arguments, with their original spacing collapsed to single spaces. */
    data class Split(val minMb: Int?, val maxMb: Int?, val rest: String)

    /** `-Xms…`/`-Xmx…` with an optional k/m/g/t unit. "Xss" (thread stack) and anything else is left
     *  alone. */
    private val MEMORY = Regex("""^-Xm([sx])(\d+)([kKmMgGtT]?)$""")

    fun split(args: String?): Split {
        var min: Int? = null
        var max: Int? = null
        val rest = mutableListOf<String>()
        /**
         * A null or blank string yields no limits and an empty rest; splitting on runs of
         * whitespace is what collapses the original spacing.
         */
        for (token in (args ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val m = MEMORY.matchEntire(token)
            // A token whose number overflows Long or whose size converts to null is treated as
            // unrecognised and kept in rest verbatim.
            val mb = m?.let { it.groupValues[2].toLongOrNull()?.let { v -> toMb(v, it.groupValues[3]) } }
            if (m != null && mb != null) {
                // When a flag repeats, the last one wins; for example "-Xmx1g -Xmx2g" gives maxMb
                // 2048.
                if (m.groupValues[1] == "s") min = mb else max = mb
            } else {
                rest.add(token)
            }
        }
        return Split(min, max, rest.joinToString(" "))
    }

    /** Converts a heap size with its unit to whole MiB, rounding any fractional remainder down. Null
     *  when the result is outside 1..[Int.MAX_VALUE]. */
    private fun toMb(value: Long, unit: String): Int? {
        val mb = when (unit.lowercase()) {
            "" -> value / (1024 * 1024)            // bare number is bytes
            "k" -> value / 1024
            "m" -> value
            "g" -> value * 1024
            "t" -> value * 1024 * 1024
            else -> return null
        }
        // Zero or oversized results give null; for example "-Xms512" is 512 bytes, which rounds
        // down to 0 MiB.
        return mb.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt()
    }
}
