package com.allavel.launcher.game.launch

/** Severity of one captured game log line. UNKNOWN when not inferable. */
enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR, FATAL, UNKNOWN }
