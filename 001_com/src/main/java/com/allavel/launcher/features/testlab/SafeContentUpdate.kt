package com.allavel.launcher.features.testlab

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceClones
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Applies content updates to an instance only after they pass a test launch on a throwaway clone.
 *
 * Only the files the update changed on the clone, as measured before the test ran, are carried over to the real instance. Files that changed on the real
 * instance in the meantime are reported as a conflict instead of being overwritten.
 *
 * A test that fails to run says nothing about the update, so the instance is left untouched. Applying is refused while the real instance is running.
 */
class SafeContentUpdate(
  internal val content: InstanceContent,
  private val clones: InstanceClones,
  private val gameDir: (String) -> Path,
  private val step: TestLaunchStep,
  private val isRunning: (String) -> Boolean,
  private val workDir: Path,
  private val beforeApply: suspend (String) -> Unit = {},
) {
  private val log = LoggerFactory.getLogger(SafeContentUpdate::class.java)

  suspend fun run(
    instance: Instance,
    updates: List<ContentUpdate>,
    onPhase: (SafeUpdatePhase, TestLaunchStatus?) -> Unit,
  ): SafeUpdateResult {
    // Locked content is never updated, not even on the clone.
    val unlocked = updates.filter { it.file.lockKey !in instance.lockedContent }
    val realDir = gameDir(instance.id)

    onPhase(SafeUpdatePhase.CLONING, null)
    // The real instance is measured before the clone is made, so conflicts are judged against the
    // state the clone started from.
    val before = withContext(Dispatchers.IO, SafeContentUpdateBefore(realDir, this@SafeContentUpdate, instance))
    val clone = clones.create(instance)
    try {
      onPhase(SafeUpdatePhase.UPDATING_COPY, null)
      val cloneDir = gameDir(clone.id)
      // Paths are rebased from the real game directory onto the clone's directory.
      val remapped = unlocked.map { it.copy(file = it.file.copy(path = cloneDir.resolve(realDir.relativize(it.file.path).toString()))) }
      if (remapped.isNotEmpty()) {
        val plan = content.planUpdates(clone, remapped)
        content.apply(plan)
      }
      // Measured before the test runs, so files the game writes during the test are not treated as
      // part of the update.
      val after = withContext(Dispatchers.IO, SafeContentUpdateAfter(cloneDir, this@SafeContentUpdate, clone))

      onPhase(SafeUpdatePhase.TESTING, null)
      val outcome = step.test(clone) { status -> onPhase(SafeUpdatePhase.TESTING, status) }
      when (outcome) {
        is TestOutcome.Failed -> return SafeUpdateResult.NotTested(outcome)
        is TestOutcome.Crashed, is TestOutcome.Timeout -> return SafeUpdateResult.Rejected(outcome)
        is TestOutcome.Reached -> Unit
      }

      onPhase(SafeUpdatePhase.APPLYING, null)
      // Checked after the test, since the game may have been started while the test ran.
      if (isRunning(instance.id)) {
        throw UserFacingException(UiText.of(TestLabStrings.closeGameToApply, instance.name))
      }
      val delta = ContentDelta.between(before, after)
      val colliding = withContext(Dispatchers.IO) { conflicts(realDir, before, delta) }
      if (colliding.isNotEmpty()) {
        return SafeUpdateResult.Conflict(colliding, outcome)
      }
      beforeApply(instance.id)
      withContext(Dispatchers.IO) { applyDelta(realDir, cloneDir, delta) }
      withContext(Dispatchers.IO) { content.scan(instance.id) }
      log.info("Safe update of {}: test passed, applied {} change(s)", instance.id, delta.size)
      return SafeUpdateResult.Applied(delta.size, outcome)
    } finally {
      // The clone is discarded on every exit, including early returns and exceptions.
      clones.discard(clone.id)
      // Rescanning runs even when the coroutine was cancelled; runCatching keeps a scan failure
      // from hiding the original result or exception.
      withContext(NonCancellable + Dispatchers.IO) { runCatching { content.scan(instance.id) } }
    }
  }

  /** Files of [delta] that changed on the real instance since [before] was taken. */
  private fun conflicts(realDir: Path, before: Map<String, String>, delta: ContentDelta): List<String> =
    (delta.removed + delta.written.keys).filter { rel ->
      val file = Archives.safeResolve(realDir, rel, 255)
      // An absent file counts as null, so a file missing both then and now is not a conflict.
      val now = if (Files.isRegularFile(file)) Hashing.hashFile(file, "SHA-1").lowercase() else null
      now != before[rel]
    }

  /**
   * Puts the delta onto the real instance without ever partially overwriting it.
   *
   * Two steps, each of which can roll back: first the incoming files are written to a staging directory, then they are moved over the real instance.
   * Anything that fails in the first step touches nothing; anything that fails in the second step restores what had already been moved away.
   *
   * Each file is moved rather than overwritten so that what is being replaced can be put back. If even that fails, the instance is no longer known to be
   * either wholly old or wholly new, and the replaced files are left on disk rather than destroyed by a rollback that itself went wrong.
   */
  private fun applyDelta(realDir: Path, cloneDir: Path, delta: ContentDelta) {
    val work = Files.createDirectories(workDir.resolve("safe-update-${UUID.randomUUID()}"))
    val staged = work.resolve("new")
    val backup = work.resolve("old")
    val moved = mutableListOf<Pair<Path, Path>>()
    val placed = mutableListOf<Path>()
    var keepWork = false
    try {
      for (rel in delta.written.keys) {
        val target = Archives.safeResolve(staged, rel, 255)
        Files.createDirectories(target.parent)
        // Staging copies only from the clone, so a failure in this loop leaves the real instance
        // untouched.
        Files.copy(Archives.safeResolve(cloneDir, rel, 255), target)
      }
      try {
        // Removed and rewritten files are both moved aside first, because Files.move without
        // REPLACE_EXISTING fails if the target still exists.
        for (rel in delta.removed + delta.written.keys) {
          val file = Archives.safeResolve(realDir, rel, 255)
          if (Files.exists(file)) {
            val aside = Archives.safeResolve(backup, rel, 255)
            Files.createDirectories(aside.parent)
            Files.move(file, aside)
            moved += file to aside
          }
        }
        for (rel in delta.written.keys) {
          val target = Archives.safeResolve(realDir, rel, 255)
          Files.createDirectories(target.parent)
          Files.move(Archives.safeResolve(staged, rel, 255), target)
          placed.add(target)
        }
      } catch (e: Throwable) {
        // Rollback removes the newly placed files before moving the originals back into those
        // paths.
        for (p in placed.asReversed()) {
          runCatching { Files.deleteIfExists(p) }
        }
        for ((original, aside) in moved.asReversed()) {
          val putBack = runCatching {
            Files.createDirectories(original.parent)
            Files.move(aside, original)
          }.exceptionOrNull()
          if (putBack != null) {
            // The work directory holds the only copy of a file that could not be restored, so it
            // must survive the cleanup below.
            keepWork = true
            e.addSuppressed(putBack)
            log.error("Safe update: could not put {} back; it is kept at {}", original, aside, putBack)
          }
        }
        throw e
      }
    } finally {
      if (!keepWork) runCatching { FileTrees.deleteRecursively(work) }
    }
  }
}
