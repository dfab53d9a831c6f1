/*
 * Classifies a user-entered path as not absolute, missing, not Java, or a found Java version.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.game.java.JavaVersionProbe
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Verifies that [path] really is a Java executable.
 */
internal fun probeJavaPath(path: String): ProbeState {
    // Surrounding whitespace is trimmed; a path that cannot be parsed becomes null and is reported
    // as Missing.
    val target = try {
        Paths.get(path.trim())
    } catch (e: Throwable) {
        null
    }
    if (target != null && !target.isAbsolute) {
        return ProbeState.NotAbsolute
    }
    if (target == null || !Files.isRegularFile(target)) {
        return ProbeState.Missing
    }
    return JavaVersionProbe.probe(target)?.let { ProbeState.Found(it) } ?: ProbeState.NotJava
}
