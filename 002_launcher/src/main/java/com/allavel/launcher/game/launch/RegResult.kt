package com.allavel.launcher.game.launch

/** Result of one `reg.exe` invocation. */
data class RegResult(val exitCode: Int, val output: String)
