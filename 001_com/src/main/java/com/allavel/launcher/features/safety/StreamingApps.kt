package com.allavel.launcher.features.safety

/**
 * Detecta si un programa de streaming/grabación está corriendo (OBS,
 * Streamlabs, XSplit) recorriendo `ProcessHandle.allProcesses()`.
 *
 * Heurística: un juego con "obs" en el nombre NO cuenta,
 * porque la detección es por nombre de comando exacto, no
 * por substring.
 */
object StreamingApps {
    /** Cadencia de poll del detector. */
    const val POLL_MS = 15000L

    /** Nombres de comando (sin extensión, minúsculas) que disparan el modo. */
    private val NAMES = setOf(
        "obs64", "obs32", "obs", "obs-studio",
        "streamlabs obs", "streamlabs desktop", "streamlabsobs",
        "xsplit.core",
    )

    /** ¿Hay algún programa de streaming en ejecución ahora mismo? */
    fun running(): Boolean = runCatching {
        // A process whose command can't be read counts as no match, and any exception makes the
        // whole check false.
        ProcessHandle.allProcesses().anyMatch { p ->
            p.info().command().map { matches(it) }.orElse(false)
        }
    }.getOrDefault(false)

    /** Normaliza un path de comando y lo compara contra [NAMES]. */
    fun matches(command: String): Boolean {
        // Both separators are cut so Windows and Unix paths reduce alike, e.g.
        // "C:\\obs\\OBS64.EXE" becomes "obs64.exe".
        val base = command.substringAfterLast('/').substringAfterLast('\\').lowercase()
        val bare = base.removeSuffix(".exe")
        // Exact lookup, so "myobsgame" never matches.
        return bare in NAMES
    }
}
