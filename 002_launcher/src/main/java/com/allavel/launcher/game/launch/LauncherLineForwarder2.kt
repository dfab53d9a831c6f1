package com.allavel.launcher.game.launch

/** Forwards launcher lines into the game log buffer. */
internal class LauncherLineForwarder2(private val buffer: GameLogBuffer) : (String, LogLevel) -> Unit {
    /**
     * The level is forwarded as given, never remapped to another severity.
     */
    override fun invoke(text: String, level: LogLevel) {
        LaunchService.launcherLine(buffer, text, level)
    }
}
