package com.allavel.launcher.features.collections

import com.allavel.launcher.content.ContentSource
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.content.SkipReason
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Loest ein Projekt zu einem Installationsplan auf: erst Typ, dann Release, dann Abhaengigkeiten. */
internal suspend fun CollectionInstaller.checkProject(project: Project, instance: Instance, source: ContentSource, gate: Semaphore): CollectionItem = gate.withPermit {
    // Blank titles fall back to the id, so skip messages always name something.
    val title = project.title.ifBlank { project.id }
    try {
        val type = CollectionInstaller.typeFor(project, instance).getOrElse { return@withPermit SkippedItem(project.id, title, (it as CollectionInstaller.Skipped).why) }
        val candidates = source.candidates(project.id, instance, type)
        // Null when no candidate qualifies; the message names the instance's Minecraft version and
        // loader.
        val root = ReleaseChannel.preferred(candidates) { it.channel } ?: return@withPermit SkippedItem(
            project.id,
            title,
            UiText.of(
                CollectionsStrings.noVersion,
                instance.minecraftVersion,
                instance.loader.displayName,
            ),
        )
        val plan = content.plan(instance, type, root, targetOf(type))
        // Any missing dependency skips the whole project, but only the first is reported.
        plan.missing.firstOrNull()?.let {
            return@withPermit SkippedItem(project.id, title, UiText.of(CollectionsStrings.missingDependency, it.title))
        }
        ReadyItem(
            project = project,
            type = type,
            version = root,
            dependencies = plan.dependencies.map { it.candidate },
            alreadyInstalled = plan.skipped.any {
                // Only a skip of this exact root project for that reason counts as already
                // installed.
                it.projectId == root.projectId && it.reason == SkipReason.ALREADY_INSTALLED
            },
        )
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the check instead of becoming a skipped item.
        throw e
    } catch (e: Exception) {
        SkippedItem(project.id, title, e.toUiText())
    }
}
