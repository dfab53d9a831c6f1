package com.allavel.launcher.features.library

/** Which lines the console output shows. */
enum class LogFilter { ALL, WARN, ERROR }
