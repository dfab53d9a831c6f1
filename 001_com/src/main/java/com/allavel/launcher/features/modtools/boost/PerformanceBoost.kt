package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentStrings
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.modtools.check.ModFile
import com.allavel.launcher.features.modtools.check.PreLaunchService
import com.allavel.launcher.features.modtools.check.VerifiedInstall
import com.allavel.launcher.features.perf.perf
import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Plans and applies performance mods and memory settings for an existing instance (see
 * [BoostRules] for the rules): a restore point is taken before anything changes, and an applied
 * set can be undone.
 */
class PerformanceBoost(
    val services: AppServices,
    private val preLaunch: PreLaunchService, // reads the metadata of the mod jars
) {
    /** Plans the performance mods and the memory advice for an instance. */
    suspend fun plan(instance: Instance): BoostPlan {
        val files = withContext(Dispatchers.IO) { enabledJars(instance) }
        val installed = BoostRules.installed(files, instance.loader, instance.minecraftVersion)
        // If identify fails, a full scan of the instance is used instead.
        val snapshot = runCatching { services.content.identify(instance.id) }
            .getOrElse { withContext(Dispatchers.IO) { services.content.scan(instance.id) } }
        val installedProjects = snapshot.installedIds(ContentProvider.MODRINTH)

        val chosen = coroutineScope {
            // Proposals run concurrently and awaitAll keeps catalog order. An exception other than
            // ContentException cancels the other proposals and fails the whole plan.
            BoostRules.catalog(instance.loader).map { mod -> async { propose(instance, mod, installed, installedProjects) } }.awaitAll()
        }.toMutableList()

        // On NeoForge, a Sodium without a compatible version is replaced by Embeddium in the same slot.
        val sodiumIdx = chosen.indexOfFirst { it.mod == BoostRules.SODIUM }
        // Embeddium replaces Sodium only when Sodium had no compatible version, not when it was
        // installed or in conflict.
        if (instance.loader == LoaderType.NEOFORGE && sodiumIdx >= 0 && chosen[sodiumIdx].skip == SkipReason.NO_VERSION) {
            chosen[sodiumIdx] = propose(instance, BoostRules.EMBEDDIUM, installed, installedProjects)
        }
        // Indium is only considered on Fabric/Quilt, when the rules say the Sodium version needs it.
        if (instance.loader == LoaderType.FABRIC || instance.loader == LoaderType.QUILT) {
            // The version comes from the proposed Sodium candidate first, then from a Sodium file
            // already installed; it is null when neither exists.
            val sodiumVer = chosen.firstOrNull { it.mod == BoostRules.SODIUM }?.candidate?.versionNumber?.let { BoostRules.sodiumVersion(it) }
                ?: snapshot.files.firstOrNull { it.ref(ContentProvider.MODRINTH)?.slug == "sodium" }?.match?.versionNumber?.let { BoostRules.sodiumVersion(it) }
            if (BoostRules.needsIndium(sodiumVer, files)) {
                chosen += propose(instance, BoostRules.INDIUM, installed, installedProjects)
            }
        }

        val app = services.settings.current
        val perInstanceMax = instance.settings.maxMemoryMb
        val effectiveMax = perInstanceMax ?: app.defaultMaxMemoryMb
        // physicalMemoryMb() divides bytes by 1,048,576, so 17,179,869,184 bytes gives 16,384 MiB.
        // It gives null when the size is unreadable or zero.
        val memory = BoostRules.memoryAdvice(
            effectiveMax, files.size, physicalMemoryMb(),
            hasCustomJvmArgs = instance.settings.jvmArgs.isNotBlank() || app.defaultJvmArgs.isNotBlank(),
        )
        // "Smart memory" beta feature: the recommendation comes from the perf services' pick for
        // this instance, and is only shown when it differs from the current maximum.
        val memAdvice = if (app.isEnabled(BetaFeature.SMART_MEMORY)) {
            val recommended = withContext(Dispatchers.IO) { services.perf.pick(instance).recommendedMb }
            // A recommendation equal to the effective maximum becomes null, so nothing is shown.
            memory.copy(recommendedMb = recommended.takeIf { it != effectiveMax })
        } else memory
        return BoostPlan(chosen, memAdvice, files.size)
    }

    private suspend fun propose(
        instance: Instance,
        mod: BoostMod,
        installed: BoostRules.Installed,
        installedProjects: Set<String>,
    ): BoostItem {
        // Mods the rules already rule out are skipped without a network call.
        BoostRules.preSkip(mod, installed)?.let { (reason, detail) ->
            return BoostItem(mod, skip = reason, conflictWith = detail)
        }
        val resolved = try {
            services.content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, mod.projectId, null)
        } catch (_: ContentException) {
            // A failed resolution is reported as "no compatible version".
            return BoostItem(mod, skip = SkipReason.NO_VERSION)
        }
        // A resolution that points to a different project counts as no compatible version.
        if (resolved.projectId != mod.projectId) return BoostItem(mod, skip = SkipReason.NO_VERSION) // wrong identity
        if (resolved.projectId in installedProjects) return BoostItem(mod, skip = SkipReason.INSTALLED)
        // Only the first conflicting installed project is named; its title falls back to the raw
        // project id.
        resolved.incompatible.firstOrNull { it in installedProjects }?.let { bad ->
            val title = services.content.source(ContentProvider.MODRINTH).projectTitles(listOf(bad))[bad] ?: bad
            return BoostItem(mod, skip = SkipReason.CONFLICT, conflictWith = title)
        }
        // The install plan's dependencies; best-effort, an empty list when planning fails.
        val deps = runCatching {
            services.content.plan(instance, ProjectType.MOD, resolved, InstallTarget.Folder(ContentKind.MODS)).dependencies
        }.getOrDefault(emptyList())
        return BoostItem(mod, resolved, dependencies = deps)
    }

    /** The mods folder's enabled `.jar`s (never recursive, never disabled files), metadata-read. */
    private fun enabledJars(instance: Instance): List<ModFile> {
        val folder = services.content.folder(instance.id, ContentKind.MODS)
        if (!Files.isDirectory(folder)) return emptyList()
        // Files.list is not recursive, and use closes the directory stream. Sorting by name gives
        // a stable order.
        val jars = Files.list(folder).use { it.toList() }
            .filter { Files.isRegularFile(it) && it.name.endsWith(".jar", true) }
            .sortedBy { it.name }
        return preLaunch.metadata(jars)
    }

    /** The remembered application of an instance, or `null`. */
    fun applied(instanceId: String): AppliedSet? = services.perfSetState.read(instanceId)

    /**
     * Applies a plan in the background: a restore point first, then the memory/JVM settings, then
     * each mod as its own background task. The result is recorded so that [undo] can revert it.
     */
    fun apply(instance: Instance, items: List<BoostItem>, maxMemoryMb: Int?, jvmFlags: String?): Job {
        // Skipped items have no candidate and are never installed.
        val toInstall = items.filter { it.candidate != null }
        if (toInstall.isNotEmpty()) {
            services.notifier.info(UiText.of(BoostStrings.installing, toInstall.size, instance.name))
        }
        return services.scope.launch {
            // The registry's current copy is preferred, so the settings captured next are the
            // values in force just before this run; the passed instance is the fallback.
            val live = services.instances.get(instance.id) ?: instance
            val snapshot = live.settings // captured before any change
            // Cancellation is rethrown so the job stays cancellable; any other failure stops the
            // run before a setting or mod is touched.
            val point = try {
                services.restorePoints.create(instance.id, "Before Nimbrel Performance")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("No restore point before Nimbrel Performance on {}: {}", instance.id, e.toString())
                services.notifier.error(e.toUiText())
                return@launch // nothing is changed without a restore point
            }
            // A null argument leaves that setting as it is; only non-null values replace the
            // current ones.
            if (maxMemoryMb != null || jvmFlags != null) {
                services.instances.updateSettings(instance.id) { s ->
                    s.copy(maxMemoryMb = maxMemoryMb ?: s.maxMemoryMb, jvmArgs = jvmFlags ?: s.jvmArgs)
                }
            }
            val installed = mutableListOf<String>()
            for (item in toInstall) {
                // Non-null is ensured by the filter on toInstall.
                val c = item.candidate!!
                // Each mod installs as its own background task; the loop waits for it before the next.
                services.tasks.launch(
                    InstanceContent.installKey(instance.id, c.provider, c.projectId), "content",
                    UiText.of(ContentStrings.installingInto, c.projectTitle, instance.name),
                ) { reporter ->
                    VerifiedInstall.install(services.content, instance, c, item.mod.modIds) { p ->
                        reporter.report(p.fraction, BackgroundTasks.downloadDetail(p))
                    }
                    // A project is recorded only after its install returns, so a failed install is
                    // left out of the record and the set becomes PARTIAL.
                    installed += c.projectId
                    TaskDone(UiText.of(ContentStrings.installed, c.projectTitle, instance.name))
                }.join()
            }
            // When nothing changed, no record is written and any earlier record stays, but the
            // restore point just taken is kept.
            if (installed.isEmpty() && maxMemoryMb == null && jvmFlags == null) return@launch // nothing was changed
            // restorePointId is null when create gave no point; undo then reverts only the
            // settings. Previous values are stored even for a setting that was not changed; the
            // changed flags decide which are restored.
            val set = AppliedSet(
                restorePointId = point?.id,
                previousMaxMemoryMb = snapshot.maxMemoryMb,
                previousJvmArgs = snapshot.jvmArgs,
                changedMemory = maxMemoryMb != null,
                changedJvmArgs = jvmFlags != null,
                installedProjectIds = installed.toList(),
                status = if (installed.size < toInstall.size) SetStatus.PARTIAL else SetStatus.APPLIED,
                appliedAt = System.currentTimeMillis(),
            )
            // The record is written on the IO dispatcher; a failure to save it is only logged.
            withContext(Dispatchers.IO) {
                // If the write fails, the changes stay but undo will not find them.
                runCatching { services.perfSetState.write(instance.id, set) }
                    .onFailure { log.warn("Could not save the Nimbrel Performance record of {}", instance.id, it) }
            }
        }
    }

    /** Undoes the last set: restores files via its point AND reverts the memory/JVM it changed. */
    fun undo(instance: Instance): Job = services.scope.launch {
        val set = withContext(Dispatchers.IO) { services.perfSetState.read(instance.id) } ?: return@launch
        try {
            // Files are restored before the settings are reverted. If either step throws, the
            // record is not cleared, so undo can be run again.
            set.restorePointId?.let { services.restorePoints.restore(instance.id, it) }
            if (set.changedMemory || set.changedJvmArgs) {
                services.instances.updateSettings(instance.id) { s ->
                    s.copy(
                        maxMemoryMb = if (set.changedMemory) set.previousMaxMemoryMb else s.maxMemoryMb,
                        jvmArgs = if (set.changedJvmArgs) set.previousJvmArgs else s.jvmArgs,
                    )
                }
            }
            // The record is cleared only after both the restore and the settings revert have
            // succeeded.
            services.perfSetState.clear(instance.id)
            services.notifier.info(UiText.of(BoostStrings.undone, instance.name))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.warn("Could not undo Nimbrel Performance on {}", instance.id, e)
            services.notifier.error(e.toUiText())
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(PerformanceBoost::class.java)

        /** The host's physical memory in MiB, or null when it cannot be read. */
        fun physicalMemoryMb(): Long? = runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)
                ?.totalMemorySize?.div(1_048_576L)
        }.getOrNull()?.takeIf { it > 0 }
    }
}
