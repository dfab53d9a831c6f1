package com.allavel.launcher.features.home

import com.allavel.launcher.core.net.launcherJson
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

// Falls back to the cached index; without one, the original failure is rethrown.
private fun readPatchNotes(
    path: Path,
    e: IOException,
): List<PatchNote> =
    if (!Files.exists(path)) {
        throw e
    } else {
        // A malformed cached index throws a decoding error, so the original IOException is lost.
        launcherJson.decodeFromString(PatchNotesIndex.serializer(), Files.readString(path)).entries
    }
