package com.allavel.launcher.features.perf

import kotlinx.serialization.Serializable

/** Tiempo que tarda un mod en cargar, en milisegundos. */
@Serializable
data class ModTime(val modId: String, val millis: Long)
