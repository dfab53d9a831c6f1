package com.allavel.launcher.features.hosting.share

/** Runs a command. Returns (exit, combinedOutput). */
interface CommandRunner {
    /**
     * First is the exit code, second the combined output text.
     */
    fun run(command: List<String>): Pair<Int, String>
}

/** Runs the command as a child process and waits for it, output and errors merged. */
val systemCommandRunner: CommandRunner = object : CommandRunner {
    override fun run(command: List<String>): Pair<Int, String> {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().use { it.readText() }
        return process.waitFor() to out
    }
}
