package com.allavel.launcher.features.hosting.local

/**
 * JVM tuning presets for a local server.
 *
 * [flags] resolves the ordered args for a preset; [parseExtra] validates
 * and splits free-text "additional arguments".
 */
object JvmPresets {
    const val DEFAULT = "default"
    const val AIKAR = "aikar"     // G1GC flag set

    /**
     * Aikar's flags; the larger-heap tunings apply from 12288 MB (12 GiB) up.
     */
    fun aikar(memoryMb: Int): List<String> {
        // For example, 8192 gets G1NewSizePercent=30 and 8M regions.
        val big = memoryMb >= 12288
        return listOf(
            "-XX:+UseG1GC",
            "-XX:+ParallelRefProcEnabled",
            "-XX:MaxGCPauseMillis=200",
            "-XX:+UnlockExperimentalVMOptions",
            "-XX:+DisableExplicitGC",
            "-XX:+AlwaysPreTouch",
            if (big) "-XX:G1NewSizePercent=40" else "-XX:G1NewSizePercent=30",
            if (big) "-XX:G1MaxNewSizePercent=50" else "-XX:G1MaxNewSizePercent=40",
            if (big) "-XX:G1HeapRegionSize=16M" else "-XX:G1HeapRegionSize=8M",
            if (big) "-XX:G1ReservePercent=15" else "-XX:G1ReservePercent=20",
            "-XX:G1HeapWastePercent=5",
            "-XX:G1MixedGCCountTarget=4",
            if (big) "-XX:InitiatingHeapOccupancyPercent=20" else "-XX:InitiatingHeapOccupancyPercent=15",
            "-XX:G1MixedGCLiveThresholdPercent=90",
            "-XX:G1RSetUpdatingPauseTimePercent=5",
            "-XX:SurvivorRatio=32",
            "-XX:+PerfDisableSharedMem",
            "-XX:MaxTenuringThreshold=1",
            "-Dusing.aikars.flags=https://mcflags.emc.gs",
            "-Daikars.new.flags=true",
        )
    }

    /**
     * Any other preset, including DEFAULT or an unknown name, adds no flags.
     */
    fun flags(preset: String, memoryMb: Int): List<String> =
        if (preset == AIKAR) aikar(memoryMb) else emptyList()

    /**
     * Split the "additional arguments" string into tokens, validating
     * each is a plain JVM option. Rejects launch-shape flags (-jar/-cp/
     * -classpath and similar) and tokens that don't start with '-'.
     * Throws [IllegalArgumentException] on invalid input.
     */
    fun parseExtra(text: String): List<String> {
        // Any run of whitespace splits tokens. Filtering blanks drops the empty pieces from
        // leading or trailing spaces, so blank text yields an empty list.
        val tokens = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        for (t in tokens) {
            // Length 2..512 rejects a bare "-" and overlong tokens. The first bad token throws, so
            // a partial list is never returned.
            require(t.startsWith("-") && t.length in 2..512) { "Not a JVM option: $t" }
            // Lowercased so the deny checks also catch mixed-case spellings such as -JAR or -XMX.
            val lc = t.lowercase()
            require(
                lc != "-jar" && lc != "-cp" && lc != "-classpath" &&
                    !lc.startsWith("--class-path") && !lc.startsWith("-javaagent") &&
                    !lc.startsWith("-agentlib") && !lc.startsWith("-agentpath") &&
                    !lc.startsWith("--module-path") &&
                    // Memory flags are rejected in free text too.
                    !lc.startsWith("-xmx") && !lc.startsWith("-xms")
            ) { "Option not allowed here: $t" }
        }
        // Tokens come back unchanged, in input order, with their original case.
        return tokens
    }
}
