package com.allavel.launcher.features.cloud.api

/** A power signal; [wire] is the value sent for it. */
enum class PowerSignal(val wire: String) { START("start"), STOP("stop"), RESTART("restart"), KILL("kill") }
