/*
 * Replaces an installed content file with another version taken from an install plan. It then
 * moves the file's lock state onto the newly written file and, for mods, checks the other enabled
 * mods against the new jar's dependency metadata. apply does the work and returns a Result. start
 * runs apply as a keyed background task, forwards download progress to it and picks the completion
 * message from the Result. The new jar's metadata is captured in a callback during installation
 * and is read only after installPlanned returns.
 */
package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.DependencyRanges
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.JarMetadata
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.name

/**
 * Change an installed content item to a different version, carrying its lock state
 * over to the new file and reporting mod dependency ranges the new version leaves unsatisfied.
 */
object ContentVersionChange {

    /**
     * written lists the paths installPlanned wrote, lockKey is the key the lock was set on (null
     * when nothing was written), and dependencies counts the completed plan's dependency items.
     */
    data class Result(
        val written: List<Path>,
        val lockKey: String?,
        val unsatisfied: List<DependencyRanges.Unsatisfied>,
        val dependencies: Int,
    )

    /**
     * The key combines the instance id and the old file's lock key, so repeated changes of the
     * same file in one instance share one task key.
     */
    fun taskKey(instanceId: String, file: ContentFile): String = "change-version:$instanceId:${file.lockKey}"

    suspend fun apply(
        services: AppServices,
        instance: Instance,
        file: ContentFile,
        plan: InstallPlan,
        lock: Boolean,
        allowMissing: Boolean = false,
        onProgress: (DownloadProgress) -> Unit = {},
    ): Result {
        val content = services.content
        val complete = content.requireComplete(plan, instance, allowMissing)
        // An empty completed plan returns an empty Result before anything is installed or any lock
        // changes.
        val root = complete.items.firstOrNull() ?: return Result(emptyList(), null, emptyList(), 0)
        // Read the new mod jar's metadata while the plan installs.
        val newMeta = AtomicReference<JarMetadata?>()
        // The callback stores metadata only for the root item of a mod whose written path ends in
        // .jar; the AtomicReference carries that value out of the callback.
        val result = content.installPlanned(instance, complete, onProgress) { item, path ->
            if (item == root && file.kind == ContentKind.MODS && path.name.endsWith(".jar", ignoreCase = true)) {
                newMeta.set(ModMetadataReader.read(path))
            }
        }
        val newPath = result.written.firstOrNull()
        // The key drops a trailing .disabled, so with a folder of mods a written file
        // foo-2.0.jar.disabled gives mods/foo-2.0.jar, the same key as its enabled form.
        val newKey = newPath?.let { "${file.kind.folder}/${it.name.removeSuffix(".disabled")}" }
        if (newKey != null) {
            // The old key is cleared only when it differs, so an unchanged key ends up holding the
            // requested lock value instead of false.
            if (newKey != file.lockKey) services.instances.setContentLocked(instance.id, file.lockKey, false)
            services.instances.setContentLocked(instance.id, newKey, lock)
        }
        val meta = newMeta.get()
        // Without metadata (not a mod, not a jar, or nothing read) no dependency check runs.
        val unsatisfied = if (meta == null) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                // Skips the new file itself, disabled mods, entries without a sha1 and paths that
                // are no longer regular files.
                val others = content.scan(instance.id, kinds = listOf(ContentKind.MODS))
                    .ofKind(ContentKind.MODS)
                    .filter { it.enabled && it.path != newPath && it.sha1 != null && Files.isRegularFile(it.path) }
                    .map { it to ModMetadataReader.read(it.path) }
                DependencyRanges.unsatisfiedBy(meta, others, instance.loader)
            }
        }
        return Result(result.written, newKey, unsatisfied, complete.dependencies.size)
    }

    fun start(
        services: AppServices,
        instance: Instance,
        file: ContentFile,
        plan: InstallPlan,
        lock: Boolean,
        allowMissing: Boolean,
    ): Job {
        // first() throws on a plan with no items, before any task is launched.
        val target = plan.items.first().candidate
        val title = target.projectTitle
        return services.tasks.launch(taskKey(instance.id, file), "content",
            UiText.of(ChangeVersionStrings.changing, title, target.versionNumber, instance.name)) { task ->
            val result = apply(services, instance, file, plan, lock, allowMissing) { progress ->
                task.report(progress.fraction, BackgroundTasks.downloadDetail(progress))
            }
            // Only the first unsatisfied range is reported, and it takes priority over the
            // dependency count message.
            val dependency = result.unsatisfied.firstOrNull()
            TaskDone(when {
                dependency != null -> UiText.of(
                    ChangeVersionStrings.changedUnsatisfied,
                    title, target.versionNumber, instance.name,
                    dependency.neededBy, dependency.modId, dependency.range,
                )
                result.dependencies > 0 -> UiText.of(
                    ChangeVersionStrings.changedWithDeps,
                    title, target.versionNumber, instance.name, result.dependencies,
                )
                else -> UiText.of(ChangeVersionStrings.changed, title, target.versionNumber, instance.name)
            })
        }
    }
}
