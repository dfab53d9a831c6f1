package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.features.modsets.readJson
import com.allavel.launcher.features.modsets.writeJson
import com.allavel.launcher.instances.InstanceIds
import java.nio.file.Files
import java.nio.file.Path

/**
 * Per-instance record of the applied performance set, stored as
 * `<dir>/<instanceId>.json`. Ids that are not valid instance ids get no file.
 */
class PerfSetState(private val dir: Path) {

    /**
     * Null for invalid ids, so read and clear do nothing for them and write throws.
     */
    private fun file(instanceId: String) = if (InstanceIds.isValid(instanceId)) dir.resolve("$instanceId.json") else null

    fun read(instanceId: String): AppliedSet? = file(instanceId)?.let { readJson(it, AppliedSet.serializer()) }

    fun write(instanceId: String, set: AppliedSet) {
        writeJson(file(instanceId) ?: error("Invalid instance id"), AppliedSet.serializer(), set)
    }

    fun clear(instanceId: String) {
        // Deletion errors are swallowed, so clear never throws, and a missing file is not an
        // error.
        file(instanceId)?.let { runCatching { Files.deleteIfExists(it) } }
    }

    companion object {
        const val DIR = "performance-sets"
    }
}
