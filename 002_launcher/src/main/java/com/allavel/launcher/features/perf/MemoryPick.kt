package com.allavel.launcher.features.perf

import com.allavel.launcher.i18n.UiText

/** Cuánto recomienda el modelo, con de dónde salió y qué GC acompaña. */
data class MemoryPick(
    val recommendedMb: Int,
    /** Renglones localizables de "de dónde salió ese número". */
    val reasons: List<UiText>,
    /** Flags JVM de GC que acompañan a ese heap. */
    val gcFlags: List<String>,
    val gcReason: UiText,
)
