package com.allavel.launcher.features.library

import com.allavel.launcher.game.java.JavaVersionProbe
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

suspend fun probeJavaPath(path: String): ProbeState {
    // An unparseable path counts as missing, not as relative.
    val p: Path? = runCatching { Paths.get(path.trim()) }.getOrNull()
    // Checked before existence, so a relative path reports NotAbsolute rather than Missing,
    // whether or not it exists.
    if (p != null && !p.isAbsolute) return ProbeState.NotAbsolute
    if (p == null || !Files.isRegularFile(p)) return ProbeState.Missing
    val info = JavaVersionProbe.probe(p)
    return if (info == null) ProbeState.NotJava else ProbeState.Found(info)
}
