package com.allavel.launcher.features.skins

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Décode une texture en pixels, hors du thread appelant. */
suspend fun SkinsService.texture(bytes: ByteArray): SkinPixels? =
    withContext(Dispatchers.Default) { SkinPng.decode(bytes) }
