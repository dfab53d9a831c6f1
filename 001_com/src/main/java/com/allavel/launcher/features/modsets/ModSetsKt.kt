@file:JvmName("ModSetsKt")

package com.allavel.launcher.features.modsets

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.storage.AtomicFiles
import kotlinx.serialization.KSerializer
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The instance's `mods/` entries as content files, taken from a content scan. */
fun InstanceContent.mods(instanceId: String): List<ContentFile> =
    scan(instanceId, kinds = listOf(ContentKind.MODS)).ofKind(ContentKind.MODS)

/**
 * Applies [wanted] to the instance's mods. A key is a mod's base name (without extension):
 * `true` enables it, `false` disables it; a mod absent from the map is left untouched.
 */
fun InstanceContent.setModStates(instanceId: String, wanted: Map<String, Boolean>): ModSetResult {
    val files = mods(instanceId)
    var enabled = 0
    var disabled = 0
    for (f in files) {
        val want = wanted[f.baseName] ?: continue
        // Only mods whose state actually changes are touched and counted, so reapplying the same
        // map reports zero changes.
        if (want != f.enabled) {
            setEnabled(instanceId, f, want)
            if (want) enabled++ else disabled++
        }
    }
    // Third count is mods the map leaves untouched; fourth is wanted names with no matching mod.
    val present = files.mapTo(HashSet()) { it.baseName }
    return ModSetResult(
        enabled,
        disabled,
        files.count { it.baseName !in wanted },
        wanted.keys.count { it !in present },
    )
}

fun <T> readJson(file: Path, serializer: KSerializer<T>): T? {
    if (!file.isRegularFile()) return null
    // A malformed or unreadable file gives null, the same as a missing one.
    return runCatching { prettyJson.decodeFromString(serializer, file.readText()) }.getOrNull()
}

/** Write JSON atomically (sibling `.tmp` + atomic move). */
fun <T> writeJson(file: Path, serializer: KSerializer<T>, value: T) {
    // The temp file is a sibling, so the directory must exist before it is written.
    file.parent.createDirectories()
    val tmp = file.resolveSibling(file.name + ".tmp")
    tmp.writeText(prettyJson.encodeToString(serializer, value))
    AtomicFiles.replace(tmp, file)
}

/** The mod sets feature; an instance counts as busy while the launcher is running it. */
val AppServices.modSets: ModSets
    get() = feature(ModSets::class) {
        // Busy is judged from the running set at the moment of each check.
        ModSets(instances::gameDir, { content }, { it in launcher.running.value })
    }
