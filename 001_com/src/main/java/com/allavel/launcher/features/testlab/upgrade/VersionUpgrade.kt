package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.Skip
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.loaders.LoaderVersion
import com.allavel.launcher.game.model.VersionManifest
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.NewInstance
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.slf4j.LoggerFactory

/**
 * The "Upgrade" flow: list target versions, map every identified file of the
 * source instance onto a compatible release of the target version, then create
 * a new instance on that version with the compatible content.
 */
class VersionUpgrade(
  internal val content: InstanceContent,
  internal val instances: InstanceManager,
  internal val paths: LauncherPaths,
  private val manifest: suspend () -> VersionManifest,
  private val loaderVersions: suspend (LoaderType, String) -> List<LoaderVersion>,
) {
  private val log = LoggerFactory.getLogger(VersionUpgrade::class.java)

  /**
   * Versions to offer as "Upgrade": everything before the source instance's
   * current one in the manifest. When the source's version is unknown to the
   * manifest, all releases are offered. Snapshots are never offered.
   */
  suspend fun targets(instance: Instance): List<String> {
    val versions = manifest().versions
    val currentIndex = versions.indexOfFirst { it.id == instance.minecraftVersion }
    // The current version itself is excluded. If it is the first entry, nothing is offered.
    val upgrades = if (currentIndex < 0) versions else versions.subList(0, currentIndex)
    return upgrades.filter { it.isRelease }.map { it.id }
  }

  /** Suggested loader version for a target minecraft release; empty for vanilla. */
  suspend fun loaderFor(instance: Instance, minecraftVersion: String): String? {
    // Vanilla returns "" rather than null. null means the loader lists no builds for that version.
    if (instance.loader == LoaderType.VANILLA) return ""
    val builds = loaderVersions(instance.loader, minecraftVersion)
    return (builds.firstOrNull { it.recommended }
      ?: builds.firstOrNull { it.stable }
      ?: builds.firstOrNull())?.version
  }

  /** The instance shape the upgrade resolves plans against. */
  fun targetInstance(instance: Instance, minecraftVersion: String, loaderVersion: String?) =
    instance.copy(
      minecraftVersion = minecraftVersion,
      loaderVersion = loaderVersion.takeIf { instance.loader != LoaderType.VANILLA },
    )

  /**
   * Identify every file of [instance] and resolve a target-version release for
   * it. [onProgress] reports (done, total) while the files are checked against
   * the providers.
   */
  suspend fun check(
    instance: Instance,
    minecraftVersion: String,
    loaderVersion: String?,
    onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
  ): UpgradeCheck {
    val files = content.identify(instance.id).files
    val target = targetInstance(instance, minecraftVersion, loaderVersion)
    // The counter is atomic because the completions below finish concurrently, so each report gets
    // a distinct count.
    val done = AtomicInteger()
    val limiter = Semaphore(6) // at most six lookups at once
    // This report is sent even with no files, as (0, 0).
    onProgress(0, files.size)
    val items = coroutineScope {
      files.map { file ->
        async {
          limiter.withPermit { checkOne(file, target) }.also {
            onProgress(done.incrementAndGet(), files.size)
          }
        }
      }.awaitAll()
    }
    return UpgradeCheck(
      minecraftVersion = minecraftVersion,
      loaderVersion = loaderVersion,
      // Sorted by kind then name, independent of network order.
      items = items.sortedWith(compareBy({ it.file.kind.ordinal }, { it.title.lowercase() })),
    )
  }

  /** Map one file onto the target version. Failures other than cancellation go on the item. */
  internal suspend fun checkOne(file: ContentFile, target: Instance): UpgradeItem {
    // The first provider that knows this file.
    val provider = ContentProvider.entries.firstOrNull { file.ref(it) != null }
    val ref = provider?.let { file.ref(it) }
    val title = ref?.title?.ifBlank { null } ?: file.displayName

    // A file no provider knows, or one without a SHA-1, is never looked up.
    if (provider == null || ref == null || file.sha1 == null) {
      return UpgradeItem(file, title, null, MissingReason.UNKNOWN_SOURCE)
    }
    return try {
      val candidate =
        content.resolveRoot(provider, target, file.kind.type, ref.projectId, null)
      UpgradeItem(file, title, candidate, null)
    } catch (e: CancellationException) {
      throw e
    } catch (e: ContentException) {
      // The else branch returns early with the exception's text. Only "not found" and "no
      // compatible version" count as NO_VERSION.
      val reason = when (e.kind) {
        ContentException.Kind.NO_COMPATIBLE_VERSION,
        ContentException.Kind.PROJECT_NOT_FOUND -> MissingReason.NO_VERSION
        else -> return UpgradeItem(
          file, title, null, MissingReason.CHECK_FAILED, e.toUiText(),
        )
      }
      UpgradeItem(file, title, null, reason)
    } catch (e: Exception) {
      UpgradeItem(file, title, null, MissingReason.CHECK_FAILED, e.toUiText())
    }
  }

  /**
   * Create the upgraded copy of [source] and install the compatible content into
   * it. On any failure the half-made instance is deleted again.
   */
  suspend fun create(
    source: Instance,
    check: UpgradeCheck,
    name: String,
    policy: MissingPolicy,
    copyWorlds: Boolean,
    onStage: (UpgradeStage) -> Unit = {},
  ): UpgradeResult {
    onStage(UpgradeStage.CREATING)
    val created = instances.create(
      NewInstance(
        name,
        check.minecraftVersion,
        source.loader,
        check.loaderVersion?.takeIf { it.isNotEmpty() },
        source.folderId,
        source.icon,
        source.allavelClient,
      )
    )
    // From here on, any throwable, including cancellation, deletes the new instance before
    // propagating.
    try {
      instances.updateSettings(created.id) { source.settings }
      withContext(Dispatchers.IO) {
        copyInstance(source, created, onStage, copyWorlds)
      }
      // The instance is re-read so that planning sees the copied settings and files.
      val installed = installCompatible(instances.require(created.id), check, policy, onStage)
      // The new instance is rescanned so its content index reflects the installed and copied
      // files.
      withContext(Dispatchers.IO) { content.scan(created.id) }
      val result = UpgradeResult(
        instances.require(created.id),
        installed.installed,
        installed.keptDisabled,
        installed.leftOut,
        installed.missingDependencies,
        installed.blocked,
      )
      log.info(
        "Upgraded {} to {} as {}: {} installed, {} kept disabled, {} left out",
        source.id, check.minecraftVersion, created.id,
        result.installed, result.keptDisabled, result.leftOut,
      )
      return result
    } catch (e: Throwable) {
      // NonCancellable lets the cleanup run even when the failure is a cancellation. runCatching
      // keeps a failed delete from replacing the original exception, which is rethrown below.
      withContext(NonCancellable) { runCatching { instances.delete(created.id) } }
      throw e
    }
  }

  /**
   * Plan and install every compatible item of [check] into [target], together
   * with the dependencies the plans pull in.
   */
  suspend fun installCompatible(
    target: Instance,
    check: UpgradeCheck,
    policy: MissingPolicy,
    onStage: (UpgradeStage) -> Unit = {},
  ): Installed {
    fun key(c: Candidate) = "${c.provider}:${c.projectId}"

    onStage(UpgradeStage.RESOLVING)
    val rootItems = LinkedHashMap<String, PlanItem>()
    val depItems = LinkedHashMap<String, PlanItem>()
    val skipped = ArrayList<Skip>()
    for (item in check.compatible) {
      // Compatible items carry a candidate; the !! throws otherwise.
      val c = item.candidate!!
      val plan = content.plan(target, item.file.kind.type, c, InstallTarget.Folder(item.file.kind))
      plan.items.forEach { p ->
        if (p.candidate == c) {
          // A file that was disabled in the source stays disabled.
          rootItems.putIfAbsent(key(c), p.copy(keepDisabled = !item.file.enabled, dependency = false))
        } else {
          depItems.putIfAbsent(key(p.candidate), p)
        }
      }
      skipped.addAll(plan.missing)
    }
    // Roots come first. A dependency whose key is already a root is dropped, so each project
    // appears once.
    val items = rootItems.values.toList() + depItems.filterKeys { it !in rootItems }.values
    // A dependency that is itself installed as a root is not missing.
    skipped.removeAll { s -> rootItems.keys.any { it.endsWith(":" + s.projectId) } }
    val blocked = items.filter { !it.candidate.downloadable }
    val roots = check.compatible.map { it.candidate!! }.toSet()
    // Blocked roots are not installed. They are reported with the missing files so KEEP_DISABLED
    // can still copy them.
    val blockedRoots = blocked.map { it.candidate }.filter { it in roots }.toSet()

    onStage(UpgradeStage.DOWNLOADING)
    content.apply(InstallPlan(target.id, items - blocked.toSet(), skipped))

    val missingFiles = check.missing.map { it.file } +
      check.compatible.filter { it.candidate in blockedRoots }.map { it.file }
    val kept = if (policy == MissingPolicy.KEEP_DISABLED) {
      withContext(Dispatchers.IO) {
        // Only files whose disabled copy succeeded are counted as kept.
        missingFiles.count { file -> content.copyDisabled(file, target.id) }
      }
    } else {
      0
    }
    return Installed(
      installed = items.size - blocked.size,
      keptDisabled = kept,
      leftOut = missingFiles.size - kept,
      missingDependencies = skipped.map { it.title }.distinct(),
      blocked = blocked.map { it.candidate.projectTitle },
    )
  }

  data class Installed(
    val installed: Int,
    val keptDisabled: Int,
    val leftOut: Int,
    val missingDependencies: List<String>,
    val blocked: List<String>,
  )
}
