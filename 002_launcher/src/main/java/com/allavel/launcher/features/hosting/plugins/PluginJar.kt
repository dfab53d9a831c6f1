package com.allavel.launcher.features.hosting.plugins

/**
 * Jeden plik JAR z katalogu `plugins/` lub `plugins/disabled/`.
 *
 * "Wyłączony" to plugin, którego JAR nie leży bezpośrednio w `plugins/`. Samo `enabled`
 * jest więc wyprowadzone z `dir`, nie trzymane osobno.
 */
data class PluginJar(
    val fileName: String,
    val dir: String,
    val size: Long,
    val modified: String?,
) {
    /** Pełna ścieżka JAR-a względem katalogu serwera, np. `plugins/Foo.jar`. */
    val path: String get() = "$dir/$fileName"

    /**
     * `true` gdy plik `.jar` leży bezpośrednio w `plugins/`. Wszystko z `dir != "plugins"`
     * (np. `"plugins/disabled"` albo podfolder) jest traktowane jako wyłączone.
     */
    val enabled: Boolean get() = dir == "plugins" && fileName.endsWith(".jar")

    /** Docelowa ścieżka względna JAR-a po włączeniu lub wyłączeniu pluginu. */
    fun target(enable: Boolean): String =
        if (enable) "plugins/${fileName.removeSuffix(".disabled")}"
        else "plugins/disabled/$fileName"
}
