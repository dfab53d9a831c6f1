package com.allavel.launcher.instances

import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Ephemeral instance clones for testing.
 *
 * A clone is a real instance whose folder is a copy of another's, minus the
 * entries in [SKIPPED]. It is registered as a transient instance; folders left
 * behind on disk are removed by [sweepStale].
 */
class InstanceClones(
  private val instances: InstanceManager,
  private val paths: LauncherPaths,
) {
  private val log: Logger = LoggerFactory.getLogger(InstanceClones::class.java)

  /**
   * Clones [source] into a new transient instance.
   *
   * Runs on the IO dispatcher, since the folder is copied whole.
   */
  suspend fun create(source: Instance): Instance = withContext(Dispatchers.IO) {
    // The id is the prefix plus the first 12 hex digits of a random UUID without dashes, e.g.
    // "_allavel-test-3f2a9c01b7de". Only the prefix marks it as a clone for discard and
    // sweepStale.
    val id = CLONE_PREFIX + UUID.randomUUID().toString().replace("-", "").take(12)
    val dir = paths.instanceDir(id)
    try {
      copyFiltered(instances.gameDir(source.id), dir)
      // The clone keeps the source's name but drops its account link and play history, and clears
      // the pre-launch and post-exit commands.
      val clone = source.copy(
        id = id,
        name = source.name,
        launchAccountId = null,
        lastPlayedAt = null,
        playtimeSeconds = 0L,
        settings = source.settings.copy(
          resolution = TEST_WINDOW,
          preLaunchCommandBlocking = false,
          preLaunchCommand = "",
          postExitCommand = "",
        ),
      )
      instances.registerTransient(clone)
      log.info("Cloned {} into test clone {}", source.id, id)
      clone
    } catch (error: Throwable) {
      // A failed create leaves no half-built folder behind. The delete must run
      // to completion even if this coroutine is already being cancelled.
      withContext(NonCancellable) { FileTrees.deleteRecursively(dir, bestEffort = true) }
      throw error
    }
  }

  /** Deletes a clone and its folders, even if the caller is being cancelled. */
  suspend fun discard(id: String) = withContext(NonCancellable + Dispatchers.IO) {
    // Checked before anything is removed, so a real instance id never reaches the recursive
    // deletes below.
    require(isCloneId(id)) { "$id is not a test clone" }
    instances.removeTransient(id)
    FileTrees.deleteRecursively(paths.instanceDir(id), bestEffort = true)
    // Natives live under a separate root, so they are deleted separately.
    FileTrees.deleteRecursively(paths.nativesDir(id), bestEffort = true)
    log.info("Discarded test clone {}", id)
  }

  /**
   * Removes clone folders under the instances and natives roots that the
   * registry does not know as transient. Returns how many were removed.
   */
  fun sweepStale(): Int {
    var removed = 0
    for (root in listOf(paths.instances, paths.natives)) {
      if (!Files.isDirectory(root)) continue
      // The listing is collected and the stream closed before any folder is deleted.
      val stale = Files.list(root).use { children ->
        children
          .filter { isCloneId(it.fileName.toString()) && !instances.isTransient(it.fileName.toString()) }
          .toList()
      }
      for (dir in stale) {
        // A failed delete is not counted and does not stop the rest; the folder is tried again on
        // the next sweep.
        if (runCatching { FileTrees.deleteRecursively(dir, bestEffort = true) }.isSuccess) removed++
      }
    }
    if (removed > 0) log.info("Removed {} stale test clone folder(s)", removed)
    return removed
  }

  companion object {
    const val CLONE_PREFIX = "_allavel-test-"

    /**
     * What a test copy does not carry: world and media data, logs and crash
     * reports, and regenerated or backup folders.
     */
    val SKIPPED = setOf("saves", "screenshots", "logs", "crash-reports", ".mixin.out", "backups")

    /** Compact window size for test clones. */
    val TEST_WINDOW = WindowResolution(width = 854, height = 480)

    fun isCloneId(id: String) = id.startsWith(CLONE_PREFIX)

    /**
     * Copies [from] to [to], skipping the entries named in [skip].
     */
    suspend fun copyFiltered(from: Path, to: Path, skip: Set<String> = SKIPPED) {
      Files.createDirectories(to)
      val plan = InstanceCopy.plan(from, skip)
      InstanceCopy.copy(from, to, plan, links = FileTrees.LinkCopy.CONTENT)
    }
  }
}
