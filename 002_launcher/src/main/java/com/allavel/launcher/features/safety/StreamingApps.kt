package com.allavel.launcher.features.safety

/**
 * Detection of streaming/recording software by process name
 * (obs64, streamlabs obs, xsplit...).
 */
object StreamingApps {

    /** Poll interval for [running]. */
    const val POLL_MS = 15_000L

    /**
     * Entries must be lowercase basenames without .exe, the form matches produces.
     */
    private val NAMES = setOf(
        "obs64", "obs32", "obs", "obs-studio",
        "streamlabs obs", "streamlabs desktop", "streamlabsobs",
        "xsplit.core",
    )

    /** True as soon as one known streaming process is running; false if processes can't be listed. */
    fun running(): Boolean = runCatching {
        // A process whose command is unavailable counts as no match.
        ProcessHandle.allProcesses().anyMatch { p ->
            p.info().command().map(::matches).orElse(false)
        }
    }.getOrDefault(false)

    /**
     * Matches an executable command line/path: extracts basename and compares it against
     * the list without extension and lowercased. 'obs32.exe' matches, 'obs.exe64' does not.
     */
    fun matches(command: String): Boolean {
        // Both separators are stripped, so Windows and Unix paths reduce to the basename;
        // lowercasing first lets OBS64.EXE match.
        val name = command.substringAfterLast('/').substringAfterLast('\\')
            .lowercase().removeSuffix(".exe")
        return name in NAMES
    }
}
