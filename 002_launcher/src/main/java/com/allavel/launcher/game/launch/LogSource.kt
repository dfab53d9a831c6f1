package com.allavel.launcher.game.launch

/** Where a [LogLine] came from. */
enum class LogSource { GAME, LAUNCHER }
