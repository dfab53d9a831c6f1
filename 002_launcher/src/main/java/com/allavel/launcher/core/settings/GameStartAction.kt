package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/** Vad launchern gör när du startar ett spel. */
@Serializable
enum class GameStartAction { KEEP_OPEN, MINIMIZE, HIDE_TO_TRAY }
