package com.allavel.launcher.game.launch

/**
 * Forwards launcher lines of the tuning phase into the game log buffer.
 */
internal class TuningLauncherLineForwarder(private val buffer: GameLogBuffer) : (String, LogLevel) -> Unit {
    /**
     * Usable wherever a (String, LogLevel) -> Unit callback is expected.
     */
    override fun invoke(text: String, level: LogLevel) {
        LaunchService.launcherLine(buffer, text, level)
    }
}
