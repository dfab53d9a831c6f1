package com.allavel.launcher.core.webview

/** Result of starting the web engine after the engine files are on disk. */
sealed interface EngineStart {
    /** The engine is up and ready to use. */
    data object Ready : EngineStart

    /** The engine can only be used after the launcher is restarted. */
    data object RestartRequired : EngineStart

    /** Startup failed with [error]. */
    data class Failed(val error: Throwable) : EngineStart
}
