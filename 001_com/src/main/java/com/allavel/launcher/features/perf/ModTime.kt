package com.allavel.launcher.features.perf

import kotlinx.serialization.Serializable

/** Tiempo en milisegundos atribuido a una mod. */
@Serializable
data class ModTime(val modId: String, val millis: Long)
