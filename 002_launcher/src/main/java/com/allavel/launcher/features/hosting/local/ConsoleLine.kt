/*
 * One console line with its text, kind, and creation time in epoch milliseconds.
 */
package com.allavel.launcher.features.hosting.local

data class ConsoleLine(
    val text: String,
    val kind: Kind,
    val at: Long = System.currentTimeMillis(),
) {
    enum class Kind { OUTPUT, WARN, ERROR, COMMAND, LAUNCHER }
}
