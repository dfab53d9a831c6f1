package com.allavel.launcher.features.collections

import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentSource
import com.allavel.launcher.content.ContentStrings
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.content.Skip
import com.allavel.launcher.content.SkipReason
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CollectionInstaller(private val content: InstanceContent) {

    private class Skipped(val why: UiText) : Exception()

    /** Where a resolved collection item **installs to**. */
    fun targetOf(type: ProjectType): InstallTarget.Folder =
        InstallTarget.Folder(ContentKind.of(type)!!)

    /**
     * Pre-check a collection against an instance. Resolves each project's
     * version **in parallel** and sorts the projects into ready ones and
     * skipped ones, each skipped one with a visible reason.
     */
    suspend fun check(instance: Instance, projects: List<Project>): CollectionCheck {
        val source = content.source(ContentProvider.MODRINTH)
        /**
         * At most PARALLEL resolves run at once, however many projects the collection has.
         */
        val sem = Semaphore(PARALLEL)
        val resolved = coroutineScope {
            // Duplicates are dropped before the cap, so repeated ids don't use up the 200 slots.
            // Order is kept, and awaitAll returns results in that same order.
            projects.distinctBy { it.id }.take(MAX_PROJECTS)
                .map { p -> async { sem.withPermit { resolve(p, instance, source) } } }
                .awaitAll()
        }
        val ready = ArrayList<ReadyItem>()
        val skipped = ArrayList<SkippedItem>()
        /**
         * The clash test runs sequentially over the ordered results. The earlier ready pick wins
         * and the later one is skipped, naming the first as the conflict.
         */
        for (r in resolved) when (r) {
            is ReadyItem -> {
                // A conflict between the picks themselves.
                val clash = ready.firstOrNull {
                    it.root.incompatible.contains(r.root.projectId) ||
                        r.root.incompatible.contains(it.root.projectId)
                }
                if (clash != null) {
                    skipped += SkippedItem(
                        r.project.id, r.project.title,
                        UiText.of(CollectionsStrings.incompatibleWith, clash.project.title),
                    )
                } else ready += r
            }
            is SkippedItem -> skipped += r
            else -> {}
        }
        return CollectionCheck(ready, skipped)
    }

    private suspend fun resolve(p: Project, instance: Instance, source: ContentSource): Any {
        // A blank title falls back to the id, so skip reasons always name something.
        val title = p.title.ifBlank { p.id }
        return try {
            // typeFor only fails through failure(), which always wraps a Skipped, so the cast
            // holds. The return inside getOrElse leaves resolve itself, since getOrElse is inline.
            val type = typeFor(p, instance).getOrElse { return SkippedItem(p.id, title, (it as Skipped).why) }
            val candidates = source.candidates(p.id, instance, type)
            val root = ReleaseChannel.preferred(candidates) { it.channel }
                ?: return SkippedItem(
                    p.id, title,
                    UiText.of(CollectionsStrings.noVersion, instance.minecraftVersion, instance.loader.displayName),
                )
            val plan = content.plan(instance, type, root, targetOf(type))
            plan.missing.firstOrNull()?.let {
                return SkippedItem(p.id, title, UiText.of(CollectionsStrings.missingDependency, it.title))
            }
            ReadyItem(
                project = p,
                type = type,
                root = root,
                dependencies = plan.dependencies.map { it.candidate },
                alreadyInstalled = plan.skipped.any {
                    // The root counts as an update when planning skipped it as already installed.
                    it.projectId == root.projectId && it.reason == SkipReason.ALREADY_INSTALLED
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SkippedItem(p.id, title, e.toUiText())
        }
    }

    /**
     * Install the ready items (at most [MAX_PROJECTS]) into the instance: each
     * item is planned with its dependencies, the plans are merged and installed
     * together. Throws [ContentException] when two planned items are incompatible.
     * Returns how many files were written.
     */
    suspend fun install(
        instance: Instance,
        items: List<ReadyItem>,
        onProgress: (DownloadProgress) -> Unit = {},
    ): Int {
        // Nothing to plan, so no install is attempted and zero files are reported.
        if (items.isEmpty()) return 0
        // Plan every item first and merge the plans, deduplicated by project id,
        // so that everything is installed in one go.
        val merged = LinkedHashMap<String, PlanItem>()
        val skipped = ArrayList<Skip>()
        for (item in items.take(MAX_PROJECTS)) {
            val plan = content.requireComplete(
                content.plan(instance, item.type, item.root, targetOf(item.type)),
                instance,
            )
            // When several items share a dependency, the first plan's entry is kept. LinkedHashMap
            // keeps install order stable.
            for (p in plan.items) merged.putIfAbsent(p.candidate.projectId, p)
            skipped += plan.skipped
        }
        // Two planned items may be incompatible with each other once dependencies
        // are included; fail before anything is installed.
        val all = merged.values.toList()
        val ids = all.map { it.candidate.projectId }.toSet()
        // A project listing its own id as incompatible is ignored. Only other planned ids count.
        all.firstOrNull { p ->
            p.candidate.incompatible.any { it != p.candidate.projectId && it in ids }
        }?.let { p ->
            val other = all.first { it !== p && p.candidate.incompatible.contains(it.candidate.projectId) }
            throw ContentException(
                ContentException.Kind.INCOMPATIBLE,
                UiText.of(ContentStrings.incompatibleWith, p.candidate.projectTitle, other.candidate.projectTitle),
                p.candidate.projectTitle, other.candidate.projectTitle,
            )
        }
        return content.installPlanned(instance, InstallPlan(instance.id, all, skipped), onProgress).written.size
    }

    companion object {
        /** Upper bound on how many projects of a collection are handled. */
        const val MAX_PROJECTS = 200

        /** How many versions are resolved at once. */
        private const val PARALLEL = 6

        /**
         * The content type a project installs as, or a failure carrying the
         * visible reason why it is skipped.
         */
        fun typeFor(project: Project, instance: Instance): Result<ProjectType> = when (project.projectType) {
            "mod" -> if (instance.loader == LoaderType.VANILLA) {
                failure(CollectionsStrings.needsLoader)   // mods have no home without a loader
            } else {
                Result.success(ProjectType.MOD)
            }
            "shader" -> Result.success(ProjectType.SHADER)
            "resourcepack" -> Result.success(ProjectType.RESOURCE_PACK)
            "modpack" -> failure(CollectionsStrings.modpackSkipped)
            "datapack" -> failure(CollectionsStrings.datapackSkipped)
            else -> failure(CollectionsStrings.unsupportedType, project.projectType)
        }

        private fun failure(tr: Tr, vararg args: Any): Result<ProjectType> =
            Result.failure(Skipped(UiText.of(tr, *args)))
    }
}
