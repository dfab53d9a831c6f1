package com.allavel.launcher.features.hosting

/** Tom do indicador de status do servidor. */
enum class StatusTone { LIVE, BUSY, BAD, IDLE }
