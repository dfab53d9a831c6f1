package com.allavel.launcher.features.playtime

/** Tiempo jugado en un servidor concreto (agregado). */
data class ServerTime(val server: String, val seconds: Long)
