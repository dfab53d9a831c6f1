package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/**
 * Vad som händer med pågående nedladdningar när du startar ett spel. LIMIT: strupa dem medan
 * spelet körs. PAUSE: pausa allt.
 */
@Serializable
enum class DownloadsWhilePlaying { LIMIT, PAUSE }
