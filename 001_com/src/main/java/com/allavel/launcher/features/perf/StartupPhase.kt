package com.allavel.launcher.features.perf

import kotlinx.serialization.Serializable

/** The startup milestones [StartupProfiler] reads from the game's console output, in the order they come. */
@Serializable
enum class StartupPhase { LOADER, MODS_FOUND, GAME_INIT, WINDOW, LOADED }
