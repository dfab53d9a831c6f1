package com.allavel.launcher.features.hosting.share

/** Runs a command. Returns (exit, combinedOutput). */
interface CommandRunner {
    /**
     * First is the exit code, second the combined output text.
     */
    fun run(command: List<String>): Pair<Int, String>
}
