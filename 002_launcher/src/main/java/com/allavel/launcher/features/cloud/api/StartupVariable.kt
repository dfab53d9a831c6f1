package com.allavel.launcher.features.cloud.api

/** One startup environment variable: its [key] (the env name) and current [value]. */
data class StartupVariable(val key: String, val value: String)
