package com.allavel.launcher.features.bulk

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.Job
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.InstanceSettings
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/** The shared [BulkActions] feature; an instance counts as busy while the launcher runs it. */
val AppServices.bulkActions: BulkActions
    get() = feature(BulkActions::class) {
        // Lambdas read content and running state on every call, not once at construction.
        BulkActions(instances, { content }, { it in launcher.running.value })
    }

/**
 * Updates the instances in [ids] as a background task, reporting per-instance progress
 * and finishing with a summary of the result.
 */
fun AppServices.bulkUpdate(ids: Collection<String>, project: BulkProject?): Job =
    tasks.launch(key = "bulk-update", group = "content", title = UiText.of(BulkStrings.updatingTitle, ids.size)) { progress ->
        val bulk = bulkActions
        // A null project passes a null key. Progress is done/total, so 3 of 4 reports 0.75.
        val report = bulk.updateAll(ids, project?.key) { instance, done, total ->
            progress.report(done.toFloat() / total, UiText.of(BulkStrings.updatingOne, instance.name))
        }
        // The summary is built from the report returned after all instances finish.
        TaskDone(BulkStrings.summary(report))
    }

/**
 * Multi-instance operations behind bulk selection.
 *
 * Each method works **per instance** — a failure on one instance is recorded
 * in [BulkResult.failed] and never stops the others.
 *
 * All UI-facing failures are returned as [UiText], never a raw exception string.
 */
class BulkActions(
    private val instances: InstanceManager,
    private val content: () -> InstanceContent,
    private val isRunning: (String) -> Boolean = { false },
) {
    private val log = LoggerFactory.getLogger(BulkActions::class.java)

    companion object {
        const val UPDATE_KEY = "bulk-update"

        /** Minimum heap assumed when an instance has none set. */
        private const val MIN_MEMORY_MB = 512

        /** Offered maximum heap sizes (MB). */
        val MEMORY_CHOICES_MB = listOf(2048, 4096, 6144, 8192, 12288, 16384)
    }

    /**
     * Clamp and set JVM memory for every selected instance.
     * `null` clears both bounds.
     */
    fun setMemory(ids: Collection<String>, maxMb: Int?): BulkResult =
        settings(ids) { s ->
            if (maxMb == null) {
                s.copy(minMemoryMb = null, maxMemoryMb = null)
            } else {
                // The existing minimum, or 512 when none is set, is kept but never above the new
                // maximum. For example, a minimum of 6144 with maxMb 4096 becomes 4096, and an
                // unset minimum with maxMb 2048 becomes 512.
                s.copy(
                    minMemoryMb = (s.minMemoryMb ?: MIN_MEMORY_MB).coerceAtMost(maxMb),
                    maxMemoryMb = maxMb,
                )
            }
        }

    /** Pin one Java runtime for every selected instance. */
    fun setJava(ids: Collection<String>, javaPath: String?, javaMajor: Int?): BulkResult =
        settings(ids) {
            it.copy(
                javaPath = javaPath?.trim()?.takeIf(String::isNotEmpty),
                // An explicit path wins; the major version is only kept when no path is given.
                javaMajor = if (javaPath.isNullOrBlank()) javaMajor else null,
            )
        }

    private fun settings(ids: Collection<String>, transform: (InstanceSettings) -> InstanceSettings): BulkResult {
        val ok = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, UiText>>()
        for (id in ids) {
            runCatching { instances.updateSettings(id, transform) }
                .onSuccess { ok += it.name }
                .onFailure { failed += id to it.toUiText() }
        }
        // Failures here are keyed by id, because the instance name comes only from a successful
        // update.
        return BulkResult(ok, failed = failed)
    }

    /**
     * Copy one file into the [kind] folder of every selected instance.
     * Instances that already hold the file name (or its disabled twin) are
     * skipped, never overwritten.
     *
     * The copy is staged beside the target as a `.part` file and then moved
     * in atomically, so no half-written file ever appears under the real name.
     */
    fun addFile(ids: Collection<String>, kind: ContentKind, file: Path): BulkResult {
        val name = file.fileName.toString()
        // These checks throw before any instance is touched, so a bad source file fails the whole
        // call rather than each instance.
        require(SafePaths.isSafeFileName(name)) { "Bad file name: $name" }
        require(Files.isRegularFile(file)) { "Not a file: $file" }
        val ok = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, UiText>>()
        for (id in ids) {
            // Ids with no instance are dropped without being counted as skipped or failed.
            val instance = instances.get(id) ?: continue
            runCatching {
                val dir = content().folder(id, kind)
                val target = dir.resolve(name)
                // NOFOLLOW_LINKS makes a symlink count as occupying the name even when its target
                // is missing, so it is never replaced.
                val occupied = Files.exists(target, LinkOption.NOFOLLOW_LINKS) ||
                    Files.exists(dir.resolve("$name.disabled"), LinkOption.NOFOLLOW_LINKS)
                if (occupied) {
                    skipped += instance.name
                } else {
                    Files.createDirectories(dir)
                    // Stage beside the target (same directory ⇒ same filesystem,
                    // so the rename cannot degrade to a copy) with a pinned
                    // temp name, then swap in atomically.
                    val staged = dir.resolve(".allavel-bulk-${System.nanoTime()}.part")
                    try {
                        Files.copy(file, staged)
                        // After a successful move the staged file is gone, so this delete does
                        // nothing; after a failed copy or move it removes the leftover `.part`
                        // file.
                        Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE)
                    } finally {
                        Files.deleteIfExists(staged)
                    }
                    // A rescan after each copy makes the new file show up in that instance's
                    // content.
                    content().scan(id, kinds = listOf(kind))
                    ok += instance.name
                }
            }.onFailure { failed += instance.name to it.toUiText() }
        }
        log.info("Bulk-added {} to {} instance(s) ({} skipped, {} failed)", name, ok.size, skipped.size, failed.size)
        return BulkResult(ok, skipped, failed)
    }

    /**
     * Projects identified across the selected instances, each with the ids of
     * the instances that have it; most widely shared first. An instance that
     * cannot be identified contributes nothing.
     */
    suspend fun projects(ids: Collection<String>): List<BulkProject> {
        val found = linkedMapOf<String, BulkProject>()
        for (id in ids) {
            val files = runCatching { content().identify(id).files }.getOrDefault(emptyList())
            files.forEach { file ->
                val ref = refOf(file) ?: return@forEach
                val (provider, pr) = ref
                // This key uses the same "PROVIDER:projectId" form that matches() compares
                // against, so it can be passed back to updateAll as its project.
                val key = "${provider.name}:${pr.projectId}"
                val current = found[key]
                // The first file seen fixes the kind and display name. Because instanceIds is a
                // set, the same project appearing twice in one instance counts once.
                found[key] = if (current == null) {
                    BulkProject(file.kind, provider, pr.projectId, file.displayName, setOf(id))
                } else {
                    current.copy(instanceIds = current.instanceIds + id)
                }
            }
        }
        // The most shared project comes first, with ties broken by name. For example, a project in
        // 3 instances sorts before one in 2.
        return found.values.sortedWith(
            compareByDescending<BulkProject> { it.instanceIds.size }.thenBy { it.title },
        )
    }

    /** The identified provider ref of a view item, across providers. */
    private fun refOf(file: ContentFile): Pair<ContentProvider, ProviderRef>? =
        file.match?.let { ContentProvider.MODRINTH to it }
            ?: file.curseforge?.let { ContentProvider.CURSEFORGE to it }

    /**
     * Update every selected instance in one pass, optionally only the updates
     * that belong to [project] (`"PROVIDER:projectId"`).
     *
     * [onInstance] fires once per resolved instance before any work on it
     * (instance, 0-based index, total).
     */
    suspend fun updateAll(
        ids: Collection<String>,
        project: String?,
        onInstance: (Instance, index: Int, total: Int) -> Unit = { _, _, _ -> },
    ): BulkResult {
        val ok = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, UiText>>()
        // Unknown ids are dropped here, so `total` counts only resolved instances.
        val targets = ids.mapNotNull { instances.get(it) }
        targets.forEachIndexed { index, instance ->
            onInstance(instance, index, targets.size)
            // Instances whose game is running are skipped rather than updated.
            if (isRunning(instance.id)) {
                skipped += instance.name
                return@forEachIndexed
            }
            try {
                // Tolerant: one provider's outage must not hide the other's updates.
                val (found, _) = content().checkUpdatesTolerant(instance)
                val mine = found.filter { project == null || it.matches(project) }
                if (mine.isEmpty()) {
                    skipped += instance.name
                    return@forEachIndexed
                }
                // join() waits for the apply to finish, so an instance is counted as ok only once
                // its updates are done, and an apply failure is caught below.
                content().applyUpdates(instance, mine).join()
                ok += instance.name
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("Bulk update of {} failed: {}", instance.id, e.toString())
                failed += instance.name to e.toUiText()
            }
        }
        return BulkResult(ok, skipped, failed)
    }

    private fun ContentUpdate.matches(project: String): Boolean =
        "${latest.provider.name}:${latest.projectId}" == project
}
