package com.allavel.launcher.features.perf

/**
 * Builds the JVM flags for the game's GC log and parses its lines. The log is
 * written to logs/allavel-gc.log.
 */
object GcLog {
    const val RELATIVE_PATH = "logs/allavel-gc.log"

    private val USER_GC_LOGGING = listOf("-Xlog:gc", "-Xlog:all", "-Xloggc", "-verbose:gc", "-XX:+PrintGC")
    // Sizes such as "35M->3M(64M)", in K, M or G units.
    private val SIZES = Regex("""(\d+)([KMG])->(\d+)([KMG])\((\d+)([KMG])\)""")
    // ZGC: "GC(2) Garbage Collection (Allocation Rate) 11M(9%)->4M(4%)".
    private val ZGC = Regex("""(\d+)M\(\d+%\)->(\d+)M\(\d+%\)""")

    /**
     * The JVM flags to add to this launch: empty when the Java major is unknown or
     * when the user arguments already configure GC logging. Java 9 and later use
     * unified logging with rotation (filecount=2,filesize=8m); older versions use
     * -Xloggc.
     */
    fun args(javaMajor: Int?, userArgs: List<String>): List<String> {
        if (javaMajor == null) return emptyList()
        // Matched by prefix, so "-Xlog:gc*" or "-Xloggc:x.log" also count, and the user's own
        // logging is left alone.
        if (userArgs.any { a -> USER_GC_LOGGING.any { a.startsWith(it) } }) return emptyList()
        return if (javaMajor >= 9) listOf(
            "-Xlog:gc:file=$RELATIVE_PATH:uptime:filecount=2,filesize=8m"
        ) else listOf("-Xloggc:$RELATIVE_PATH")
    }

    /**
     * Parses one line of the log. Null when it carries no recognised size
     * transition or the size unit is unknown.
     */
    fun parse(line: String): GcEvent? {
        // The full flag comes from the line text, whichever size form matches.
        val full = line.contains("Pause Full") || line.contains("Full GC")
        // Sizes are tried before the ZGC form; group 3 is the after-size, so "35M->3M(64M)" gives
        // 3.
        SIZES.find(line)?.let { m ->
            val after = toMb(m.groupValues[3].toLong(), m.groupValues[4]) ?: return null
            return GcEvent(after, full)
        }
        ZGC.find(line)?.let { m -> return GcEvent(m.groupValues[2].toInt(), full) }
        return null
    }

    /**
     * Integer division truncates: "1536K" gives 1 and anything under 1024K gives 0.
     */
    private fun toMb(value: Long, unit: String): Int? = when (unit) {
        "G" -> (value * 1024).toInt()
        "M" -> value.toInt()
        "K" -> (value / 1024).toInt()
        else -> null
    }
}
