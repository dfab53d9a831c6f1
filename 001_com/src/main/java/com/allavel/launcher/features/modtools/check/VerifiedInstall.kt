package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/**
 * The install boundary for mod files: the jar's own metadata is read and must
 * name at least one of the expected ids before the install is accepted.
 */
object VerifiedInstall {

    /**
     * Read the jar's own metadata and require at least one matching id or
     * provided id, among the loaded entries and the nested ones. Fail closed
     * when no loaded entry is found.
     */
    fun check(jar: Path, instance: Instance, expectedIds: Set<String>, title: String) {
        val meta = ModMetadataReader.read(jar)
        val loadedMatches = PreLaunchRules
            .loadedEntries(meta, instance.loader, instance.minecraftVersion)
            .flatMap { listOf(it.id) + it.provides }
        // Nested ids and provides count toward the match, letting a jar that bundles the expected
        // mod pass once it has a loaded entry.
        val nestedMatches = meta.nested.flatMap { listOf(it.id) + it.provides }
        val identities = loadedMatches + nestedMatches
        // Only loaded entries establish identity: a jar whose matches come solely from nested
        // entries is still rejected.
        val identityKnown = loadedMatches.isNotEmpty()
        // One matching expected id is enough. An empty expectedIds set always throws, since none()
        // is true on an empty set.
        if (!identityKnown || expectedIds.none { it in identities }) {
            throw JarMismatchException(
                UiText.of(
                    PreLaunchStrings.jarMismatch,
                    title,
                    expectedIds.joinToString(),
                    instance.loader.displayName,
                ),
            )
        }
    }

    /**
     * Plan and install one mod candidate into the instance's mods folder,
     * running [check] on the candidate's own file through
     * [InstanceContent.installPlanned]'s per-file hook.
     */
    suspend fun install(
        content: InstanceContent,
        instance: Instance,
        candidate: Candidate,
        expectedIds: Set<String>,
        onProgress: (DownloadProgress) -> Unit = {},
    ): List<Path> {
        val planned = content.plan(instance, ProjectType.MOD, candidate, InstallTarget.Folder(ContentKind.MODS))
        return content.installPlanned(instance, content.requireComplete(planned, instance), onProgress) { item, jar ->
            if (item.candidate.versionId == candidate.versionId && item.candidate.projectId == candidate.projectId) {
                check(jar, instance, expectedIds, candidate.projectTitle)
            }
        }.written
    }
}
