package com.allavel.launcher.features.bulk

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.InstanceSettings
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import org.slf4j.LoggerFactory

/**
 * Bulk operations that touch several instances at once.
 *
 * A single instance failing is reported in [BulkResult.failed] and never
 * aborts the operation for the other instances.
 */
class BulkActions(
    private val instances: InstanceManager,
    private val content: () -> InstanceContent,
    private val isRunning: (String) -> Boolean = { false },
) {
    private val log = LoggerFactory.getLogger(BulkActions::class.java)

    fun setMemory(
        ids: Collection<String>,
        maxMb: Int?,
    ): BulkResult =
        settings(ids) { s ->
            if (maxMb == null) {
                s.copy(minMemoryMb = null, maxMemoryMb = null)
            } else {
                // A missing minimum falls back to MIN_MEMORY_MB and is clamped so it never exceeds
                // the new maximum. For example, an unset minimum with maxMb 256 gives 256, while
                // 1024 with maxMb 4096 stays 1024.
                s.copy(
                    minMemoryMb = minOf(s.minMemoryMb ?: MIN_MEMORY_MB, maxMb),
                    maxMemoryMb = maxMb,
                )
            }
        }

    fun setJava(
        ids: Collection<String>,
        javaPath: String?,
        javaMajor: Int?,
    ): BulkResult =
        settings(ids) { s ->
            s.copy(
                javaPath = javaPath?.trim()?.takeIf { it.isNotEmpty() },
                javaMajor = if (javaPath.isNullOrBlank()) javaMajor else null,
            )
        }

    private fun settings(
        ids: Collection<String>,
        transform: (InstanceSettings) -> InstanceSettings,
    ): BulkResult {
        val changed = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, UiText>>()
        for (id in ids) {
            runCatching { instances.updateSettings(id, transform) }
                .onSuccess { changed += it.name }
                .onFailure { failed += id to it.toUiText() }
        }
        return BulkResult(changed = changed, failed = failed)
    }

    /**
     * Installs one local file into every selected instance. Already-present
     * files (enabled or disabled) are skipped rather than overwritten.
     */
    fun addFile(
        ids: Collection<String>,
        kind: ContentKind,
        file: Path,
    ): BulkResult {
        val name = file.fileName.toString()
        // These checks run once for the whole call, so a bad name or a missing file throws instead
        // of being reported per instance.
        require(SafePaths.isSafeFileName(name)) { "Bad file name: $name" }
        require(Files.isRegularFile(file)) { "Not a file: $file" }
        val changed = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, UiText>>()
        for (id in ids) {
            // Unknown ids are dropped without being counted as skipped or failed.
            val instance = instances.get(id) ?: continue
            runCatching {
                val dir = content().folder(id, kind)
                val target = dir.resolve(name)
                val disabled = dir.resolve("$name.disabled")
                // With NOFOLLOW_LINKS, a symlink counts as present even when it points nowhere.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) ||
                    Files.exists(disabled, LinkOption.NOFOLLOW_LINKS)
                ) {
                    skipped += instance.name
                } else {
                    Files.createDirectories(dir)
                    // The file is staged inside the target folder so the ATOMIC_MOVE stays on one
                    // file store, and the target never appears half-copied.
                    val staged = dir.resolve(".allavel-bulk-${System.nanoTime()}.part")
                    try {
                        Files.copy(file, staged)
                        Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE)
                    } finally {
                        // This removes the staged file if the copy or move threw. After a
                        // successful move it no longer exists, so nothing is deleted.
                        Files.deleteIfExists(staged)
                    }
                    content().scan(id, kinds = listOf(kind))
                    changed += instance.name
                }
            }.onFailure { failed += instance.name to it.toUiText() }
        }
        log.info("Bulk-added {} to {} instance(s) ({} skipped, {} failed)", name, changed.size, skipped.size, failed.size)
        return BulkResult(changed = changed, skipped = skipped, failed = failed)
    }

    /** Distinct provider projects across the selection, with the instances that contain each. */
    suspend fun projects(ids: Collection<String>): List<BulkProject> {
        val byKey = linkedMapOf<String, BulkProject>()
        for (id in ids) {
            // An instance that cannot be identified contributes no projects and is not reported.
            val files = runCatching { content().identify(id).files }.getOrDefault(emptyList())
            for (f in files) {
                // A Modrinth match takes precedence over CurseForge when a file has both.
                val (provider, ref) =
                    f.match?.let { ContentProvider.MODRINTH to it }
                        ?: f.curseforge?.let { ContentProvider.CURSEFORGE to it }
                        ?: continue
                // This uses the same "PROVIDER:projectId" format as matches(), so a project's key
                // can be passed to updateAll.
                val key = "${provider.name}:${ref.projectId}"
                val prev = byKey[key]
                // Kind and name come from the first file seen, and later instances only add their
                // ids.
                byKey[key] =
                    prev?.copy(instanceIds = prev.instanceIds + id)
                        ?: BulkProject(
                            kind = f.kind,
                            provider = provider,
                            projectId = ref.projectId,
                            name = f.displayName,
                            instanceIds = setOf(id),
                        )
            }
        }
        // Projects in the most instances come first, then they are ordered by name, ignoring case.
        return byKey.values.sortedWith(
            compareByDescending<BulkProject> { it.instanceCount }.thenBy { it.name.lowercase() },
        )
    }

    /**
     * Applies available updates in every selected instance (or, with [project],
     * only those belonging to one project) and waits for each install to finish.
     * Running instances are skipped.
     */
    suspend fun updateAll(
        ids: Collection<String>,
        project: String?,
        onInstance: (Instance, index: Int, total: Int) -> Unit = { _, _, _ -> },
    ): BulkResult {
        val changed = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, UiText>>()
        val targets = ids.mapNotNull { instances.get(it) }

        for ((i, instance) in targets.withIndex()) {
            // This is reported before the running check, so skipped instances still advance
            // progress. The index is zero-based.
            onInstance(instance, i, targets.size)
            if (isRunning(instance.id)) {
                skipped += instance.name
                continue
            }
            try {
                // The tolerant check's second result is ignored, so partial check errors do not
                // fail the instance.
                val (updates, _) = content().checkUpdatesTolerant(instance)
                val applicable =
                    updates.filter { u ->
                        project == null || u.matches(project)
                    }
                if (applicable.isEmpty()) {
                    skipped += instance.name
                    continue
                }
                // Instances are updated one at a time, and each install finishes before the next
                // starts.
                content().applyUpdates(instance, applicable).join()
                changed += instance.name
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                log.warn("Bulk update of {} failed: {}", instance.id, e.toString())
                failed += instance.name to e.toUiText()
            }
        }
        return BulkResult(changed = changed, skipped = skipped, failed = failed)
    }

    private fun ContentUpdate.matches(key: String): Boolean = "${latest.provider.name}:${latest.projectId}" == key

    companion object {
        const val UPDATE_KEY = "bulk-update"

        // Fallback minimum heap when an instance has none set; see setMemory.
        private const val MIN_MEMORY_MB = 512

        // Maximum-memory choices for bulk changes, in MB.
        val MEMORY_CHOICES_MB: List<Int> = listOf(2048, 4096, 6144, 8192, 12288, 16384)
    }
}
