package com.allavel.launcher.features.collections

import com.allavel.launcher.content.ContentSource
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Prueft hoechstens 200 eindeutige Projekte parallel; die Gleichzeitigkeit begrenzt gate. */
internal suspend fun CoroutineScope.checkResults(
    projects: List<Project>,
    gate: Semaphore,
    instance: Instance,
    source: ContentSource,
    installer: CollectionInstaller,
): List<CollectionItem> = projects.distinctBy { it.id }.take(200).map { project ->
    async {
        // Each check takes a permit from gate inside checkProject, so all coroutines start at once
        // but only gate's permits run concurrently.
        installer.checkProject(project, instance, source, gate)
    }
}.awaitAll()
