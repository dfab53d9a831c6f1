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
 * Installs a resolved dependency ([ProjectType.MOD]) through the content plan/install
 * engine, checking that the downloaded file of the requested candidate is a mod
 * declaring one of the expected ids for this instance and loader.
 */
object VerifiedInstall {

    suspend fun install(
        content: InstanceContent,
        instance: Instance,
        candidate: Candidate,
        expectedIds: Set<String>,
        onProgress: (DownloadProgress) -> Unit = {},
    ): List<Path> {
        val plan = content.requireComplete(
            content.plan(instance, ProjectType.MOD, candidate, InstallTarget.Folder(ContentKind.MODS)),
            instance,
        )
        return content.installPlanned(
            instance = instance,
            plan = plan,
            onProgress = onProgress,
            verify = { item, downloaded ->
                if (item.candidate.versionId == candidate.versionId &&
                    item.candidate.projectId == candidate.projectId
                ) {
                    // Only the requested candidate's file is checked; any other item in the plan
                    // is written without this check.
                    check(downloaded, instance, expectedIds, candidate.projectTitle)
                }
            },
        ).written
    }

    /**
     * Throws if what ended up on disk is not a mod with one of [expectedIds] for
     * [instance]. Checks the jar main metadata and every declared jar-in-jar nested
     * id against the expected set.
     */
    fun check(jar: Path, instance: Instance, expectedIds: Set<String>, title: String) {
        val metadata = ModMetadataReader.read(jar)
        val loaded = PreLaunchRules.loadedEntries(
            metadata = metadata,
            loader = instance.loader,
            minecraftVersion = instance.minecraftVersion,
        )
        // Provided ids count as the mod's own, so an alias of an expected id is accepted.
        val loadedIds = loaded.flatMap { listOf(it.id) + it.provides }
        // Nested ids are taken as declared, without the loader and version filtering applied to
        // top-level entries.
        val nestedIds = metadata.nested.flatMap { listOf(it.id) + it.provides }
        val found = loadedIds + nestedIds
        // At least one top-level entry must load here, so a match on a nested id alone fails. An
        // empty expectedIds always fails.
        if (loaded.isEmpty() || expectedIds.none { it in found }) {
            throw JarMismatchException(
                UiText.of(
                    PreLaunchStrings.jarMismatch,
                    title, expectedIds.joinToString(), instance.loader.displayName,
                ),
            )
        }
    }
}
