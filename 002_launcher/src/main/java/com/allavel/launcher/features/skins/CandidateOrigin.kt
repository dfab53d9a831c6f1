package com.allavel.launcher.features.skins

/** De dónde salió la imagen de skin candidata. */
enum class CandidateOrigin { PLAYER, NAMEMC, TEXTURE, LINK, FILE, CLIPBOARD, LIBRARY }
