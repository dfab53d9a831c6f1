package com.allavel.launcher.features.skins

/** Respuesta HTTP mínima: estado, cuerpo y cabecera Retry-After. */
class Fetched(val status: Int, val body: ByteArray, val retryAfter: String?)
