package com.allavel.launcher.game.launch

/** Forwards launcher lines into the game log buffer. */
internal class LauncherLineForwarder(private val buffer: GameLogBuffer) : (String, LogLevel) -> Unit {
    /**
     * The level is passed through unchanged, so launcher lines keep their severity.
     */
    override fun invoke(text: String, level: LogLevel) {
        LaunchService.launcherLine(buffer, text, level)
    }
}
