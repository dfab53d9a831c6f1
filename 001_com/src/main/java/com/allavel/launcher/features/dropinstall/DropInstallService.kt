package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentSource
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.KnownFile
import com.allavel.launcher.content.ModPlatform
import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.VersionPredicates
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.FileDigests
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.curseforge.pack.PackImport
import com.allavel.launcher.features.modtools.check.PreLaunchRules
import com.allavel.launcher.features.restorepoints.RestoreReason
import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.world.WorldFiles
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Turns files dropped onto the window into installed content.
 */
class DropInstallService(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(DropInstallService::class.java)

    private val content: InstanceContent get() = services.content

    private val digests = FileDigests()

    /** What a window drop handed over, until a reply arrives. */
    val pending = MutableStateFlow<PendingDrop?>(null)

    /**
     * Note a drop. An empty drop means nothing to do and is ignored.
     */
    fun offer(paths: List<Path>, destination: DropDestination?) {
        // An empty drop returns before touching pending, so a drop that is already waiting stays
        // as it is.
        if (paths.isEmpty()) return

        // A new drop replaces any earlier one that has not been answered yet. Only the latest is
        // kept.
        pending.value = PendingDrop(paths, destination)
    }

    // ---- analysis ---------------------------------------------------------------------------

    /**
     * Analyse what was dropped into [instance] and decide, for each file,
     * whether it is installable and why not.
     */
    suspend fun analyze(instance: Instance, paths: List<Path>): DropAnalysis {
        val detected = withContext(Dispatchers.IO) {
            // Scanning reads the dropped files, so it runs on the IO dispatcher.
            DropDetector.detectAll(paths)
        }

        val dir = services.instances.gameDir(instance.id)

        // What is installed now, by sha1.
        val snapshot = withContext(Dispatchers.IO) {
            content.scan(instance.id)
        }
        // Hashes are lowercased on both sides so the comparison does not depend on case. Installed
        // files without a sha1 are left out and never match a dropped file.
        val installed = snapshot.files.mapNotNull { f -> f.sha1?.lowercase() }.toHashSet()

        // The instance's worlds; none when they cannot be listed.
        val worlds = runCatching { content.worlds(instance) }.getOrDefault(emptyList())

        // What each world's datapacks contain, read only when a hashed
        // datapack needs it.
        val datapacks = lazy {
            // Computed at most once, when the first hashed datapack needs it. A drop without
            // datapacks never hashes any world's datapacks.
            worlds.associateWith { world ->
                hashesIn(dir.resolve("saves").resolve(world).resolve("datapacks"))
            }
        }

        // Holds a sha1 or a path for every row seen so far. The first occurrence in drop order is
        // kept, and later ones become DUPLICATE.
        val seen = HashSet<String>()
        // Set by the first installable modpack, and every later modpack is rejected. This works
        // because the rows are built one at a time in drop order.
        var modpack = false

        // Each withContext finishes before the next item starts, so seen and modpack are never
        // touched by two items at once.
        val items = detected.mapIndexed { index, found ->
            withContext(Dispatchers.IO) {
                baseItem(
                    index = index,
                    d = found,
                    instance = instance,
                    dir = dir,
                    installed = installed,
                    worlds = worlds,
                    datapacks = { datapacks.value },
                    seen = seen,
                    modpackTaken = modpack,
                ).also { if (it.kind == DropKind.MODPACK && it.installable) modpack = true }
            }
        }

        // Identify the hashed files and plan their dependencies.
        val (identified, lookupError) = identifyAll(instance, items)

        // Shaderpacks need a shader loader, installed or among the dropped mods.
        val needsLoader = items.any { it.kind == DropKind.SHADER_PACK && it.installable } &&
            !hasShaderLoader(snapshot.ofKind(ContentKind.MODS), identified)

        // Iris is offered only on the loaders it exists for.
        val irisNeeded = needsLoader && instance.loader in IRIS_LOADERS
        // The Iris lookup goes to the network, so it is made only when Iris would actually be
        // offered.
        val offer: IrisOffer? = if (!irisNeeded) null else irisOffer(instance, identified)

        val shown = identified.map { item ->
            if (item.kind != DropKind.SHADER_PACK || !needsLoader) {
                item
            } else {
                val note = if (instance.loader in IRIS_LOADERS) {
                    DropInstallStrings.needsIris
                } else {
                    DropInstallStrings.needsShaderLoader
                }

                // The loader's display name fills the note, for example "needs Iris on Fabric".
                item.copy(notes = item.notes + UiText.of(note, instance.loader.displayName))
            }
        }

        return DropAnalysis(
            destination = DropDestination.ToInstance(instance.id),
            targetName = instance.name,
            items = shown,
            needsShaderLoader = needsLoader,
            iris = offer,
            lookupError = lookupError,
        )
    }

    /** The `sha1`s of the files directly in [dir]; empty when it cannot be read. */
    private fun hashesIn(dir: Path): Set<String> {
        // A world without a datapacks folder holds nothing, so no datapack counts as installed in
        // it.
        if (!Files.isDirectory(dir)) return emptySet()

        return try {
            // Files.list keeps the directory open until the stream is closed, hence use. Only
            // direct entries are hashed, and symlinks are skipped.
            Files.list(dir).use { list ->
                list
                    .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                    .map { digests.of(it).sha1.lowercase() }
                    .toList()
                    .toHashSet()
            }
        } catch (e: Throwable) {
            // Any listing or hashing failure makes the folder count as empty instead of failing
            // the whole analysis.
            emptySet()
        }
    }

    private fun baseItem(
        index: Int,
        d: Detected,
        instance: Instance,
        dir: Path,
        installed: Set<String>,
        worlds: List<String>,
        datapacks: () -> Map<String, Set<String>>,
        seen: MutableSet<String>,
        modpackTaken: Boolean,
    ): DropItem {
        val reject = { rejection: DropRejection -> DropItem(index, d, ItemStatus.REJECTED, rejection = rejection) }

        // A failed detection is rejected before hashing, so it never takes part in the duplicate
        // check.
        if (!d.ok) return DropItem(index, d, ItemStatus.REJECTED)

        // The hash is needed for the duplicate check before anything else.
        val (sha1, sha512) = if (d.isFolder || d.kind !in HASHED) {
            // Folders and kinds outside HASHED get no digests, so they are neither looked up nor
            // compared by content.
            null to null
        } else {
            // This sha1 is checked again in place after the copy, which catches a file that
            // changed after the drop.
            digests.of(d.source).let { digest -> digest.sha1.lowercase() to digest.sha512.lowercase() }
        }

        // The same file twice is one row. The path is the fallback for folders,
        // which have no bytes to hash.
        val key = sha1 ?: d.source.toAbsolutePath().normalize().toString()
        // A duplicate keeps its sha1 so the row still shows which file it repeats.
        if (!seen.add(key)) return DropItem(index, d, ItemStatus.DUPLICATE, sha1 = sha1)

        // A detection that is ok is expected to carry a kind. A null kind here throws.
        return when (d.kind!!) {
            // A plugin is never installable into an instance.
            DropKind.PLUGIN -> reject(DropRejection.PLUGIN_ON_INSTANCE)

            DropKind.MODPACK -> {
                // Only one modpack per drop. The earlier installable one already took the slot.
                if (modpackTaken) return reject(DropRejection.ONE_MODPACK)

                // A modpack is not copied. install hands its source to the pack import, so
                // targetDir is where it already lies and destination stays empty.
                DropItem(
                    index = index,
                    detected = d,
                    status = ItemStatus.READY,
                    targetDir = d.source.parent,
                    targetName = d.name,
                    destination = "",
                )
            }

            DropKind.WORLD -> {
                val saves = dir.resolve("saves")
                val natural = worldName(d)
                // The folder name is picked so an existing world is not overwritten. The note
                // appears only when that name differs from the natural one.
                val folder = WorldFiles.freeFolderName(saves, natural)

                val notes = if (folder == natural) {
                    emptyList()
                } else {
                    listOf(UiText.of(DropInstallStrings.worldRenamed, natural, folder))
                }

                DropItem(
                    index = index,
                    detected = d,
                    status = ItemStatus.READY,
                    targetDir = saves,
                    targetName = folder,
                    destination = "saves/$folder/",
                    notes = notes,
                )
            }

            DropKind.DATA_PACK -> {
                // A datapack lives inside a world, so with no worlds there is nowhere to put it.
                if (worlds.isEmpty()) return reject(DropRejection.NO_WORLD)

                // A datapack the world already holds is installed *in it*. Same
                // content under another file name counts, by `sha1`.
                val already = if (sha1 != null) {
                    // This first access hashes every world's datapacks folder.
                    datapacks().filterValues { sha1 in it }.keys
                } else {
                    // Without a hash, only a file of the same name counts as installed.
                    worlds.filter { w ->
                        Files.exists(dir.resolve("saves").resolve(w).resolve("datapacks").resolve(d.name))
                    }.toSet()
                }

                // Default to a world that does not have it yet.
                val world = worlds.firstOrNull { it !in already } ?: worlds.first()
                val targetDir = dir.resolve("saves").resolve(world).resolve("datapacks")
                // When every world already has the pack, the first world is chosen and the row
                // shows INSTALLED.
                val status = if (world in already) ItemStatus.INSTALLED else ItemStatus.READY

                DropItem(
                    index = index,
                    detected = d,
                    status = status,
                    targetDir = targetDir,
                    targetName = freeName(targetDir, d.name),
                    destination = "saves/$world/datapacks/${d.name}",
                    sha1 = sha1,
                    sha512 = sha512,
                    worlds = worlds,
                    world = world,
                    installedInWorlds = already,
                )
            }

            DropKind.MOD, DropKind.SHADER_PACK, DropKind.RESOURCE_PACK -> {
                // contentKind throws for any other kind, and only these three reach this branch.
                val kind = contentKind(d.kind)
                val folder = content.folder(instance.id, kind)

                // Installed means *this* file is here — by `sha1`, where there
                // is one.
                val already = if (sha1 != null) sha1 in installed else Files.exists(folder.resolve(d.name), LinkOption.NOFOLLOW_LINKS)

                // Loader and version warnings are only worked out for mods.
                val warnings = if (d.kind == DropKind.MOD) modWarnings(d, instance) else emptyList()

                val notes = ArrayList<UiText>()
                if (d.alsoDataPack) notes += UiText.of(DropInstallStrings.alsoDataPack)

                // freeName also avoids the `.disabled` form. For example, "a.jar" next to an
                // existing "a.jar.disabled" becomes "a (2).jar".
                val target = freeName(folder, d.name)
                if (target != d.name) notes += UiText.of(DropInstallStrings.renamed, d.name, target)

                DropItem(
                    index = index,
                    detected = d,
                    status = if (already) ItemStatus.INSTALLED else ItemStatus.READY,
                    targetDir = folder,
                    targetName = target,
                    destination = "${kind.folder}/$target",
                    warnings = warnings,
                    notes = notes,
                    sha1 = sha1,
                    sha512 = sha512,
                )
            }
        }
    }

    /**
     * Identify every dropped file that carries a `sha1`, and plan the
     * dependencies of those that are ready to install.
     */
    private suspend fun identifyAll(instance: Instance, items: List<DropItem>): Pair<List<DropItem>, UiText?> {
        // INSTALLED rows are looked up too, so that install can remember where they came from.
        // Rejected and duplicate rows are not looked up.
        val wanted = items.filter {
            it.sha1 != null && it.status != ItemStatus.DUPLICATE && it.status != ItemStatus.REJECTED && it.kind in HASHED
        }
        // With nothing to look up, the rows come back unchanged and there is no error.
        if (wanted.isEmpty()) return items to null

        var lookupError: UiText? = null

        // Modrinth is asked first; CurseForge only for what Modrinth did not know.
        val identified = HashMap<Int, Identified>()
        for (provider in listOf(ContentProvider.MODRINTH, ContentProvider.CURSEFORGE)) {
            // Keyed by row index, so a later provider is asked only about rows an earlier one did
            // not identify.
            val pending = wanted.filter { it.index !in identified }
            // When Modrinth identifies everything, CurseForge is never contacted.
            if (pending.isEmpty()) break

            // A provider that cannot be obtained is skipped without recording a lookupError.
            val source = try {
                content.source(provider)
            } catch (e: Throwable) {
                continue
            }

            try {
                // Building the queries runs on the IO dispatcher.
                val queries = withContext(Dispatchers.IO) { filesFor(pending, source) }
                val found = source.identify(queries)
                for (item in pending) {
                    // Files the provider does not know are left for the next provider.
                    val ref = item.sha1?.let { found[it] } ?: continue

                    identified[item.index] = Identified(provider, ref, candidate = null)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.info("{} lookup of dropped files failed: {}", provider, e.toString())

                // A broken lookup is reported and the drop proceeds. Modrinth is
                // consulted first, so its failure is the one that is kept.
                if (provider == ContentProvider.MODRINTH) lookupError = e.toUiText()
            }
        }

        // What is being installed explicitly, so a dependency of it is not
        // offered as well.
        val dropped = identified.values.map { it.provider to it.ref.projectId }.toSet()

        // What the drop brings with it: the sha1s. A dependency whose file sits
        // in this very drop is installed from the drop, not from the network.
        val droppedSha1 = items.mapNotNull { it.sha1 }.toHashSet()

        // Rows that were not identified pass through unchanged. Row order and indices are
        // preserved.
        val out = items.map { item ->
            val id = identified[item.index] ?: return@map item

            // Rows that are not READY keep their identification, so install can still remember
            // their source, but they get no dependency plan.
            if (item.status != ItemStatus.READY) {
                // Not ready to install: remembered, but not planned.
                item.copy(identified = id)
            } else {
                planFor(instance, item, id, dropped, droppedSha1)
            }
        }

        return out to lookupError
    }

    /**
     * Plan this one item's dependencies on [instance], and work out which
     * installed files it replaces.
     */
    private suspend fun planFor(
        instance: Instance,
        item: DropItem,
        id: Identified,
        dropped: Set<Pair<ContentProvider, String>>,
        droppedSha1: Set<String>,
    ): DropItem {
        // When the candidate cannot be fetched, the row keeps its identification but has no
        // candidate, dependencies or replacements.
        val candidate = try {
            content.source(id.provider).candidate(id.ref.versionId, id.ref.projectId)
        } catch (e: Throwable) {
            return item.copy(identified = id)
        } ?: return item.copy(identified = id)

        val type = typeOf(item.kind)

        // A datapack dropped into a world has no `ContentKind` to route to.
        val target = if (item.kind == DropKind.DATA_PACK) {
            // Only READY rows are planned, and a READY datapack always has world set by baseItem
            // or withWorld.
            InstallTarget.World(item.world!!)
        } else {
            InstallTarget.Folder(contentKind(item.kind))
        }

        try {
            val plan = content.plan(instance, type, candidate, target)

            // The plan's entry for the dropped project itself.
            val root = plan.items.firstOrNull { !it.dependency && it.candidate.projectId == candidate.projectId }

            // A dependency the drop also contains is installed from the drop.
            val deps = plan.items.filter { planned ->
                val sha1 = planned.candidate.file.sha1?.lowercase()

                // A dependency is kept only when neither its project (same provider) nor its file
                // (by sha1) is in the drop. For example, dropping a mod together with its library
                // jar downloads nothing extra.
                planned.dependency && (id.provider to planned.candidate.projectId) !in dropped && (sha1 == null || sha1 !in droppedSha1)
            }

            // Required, not installed, and not in this drop.
            val missing = plan.missing.filter { (id.provider to it.projectId) !in dropped }

            // When the dropped file replaces one of the same name, it keeps that name.
            val replaces = root?.replaces ?: emptyList()

            // For example, "a.jar" dropped over an installed "a.jar" was given "a (2).jar" by
            // freeName. Because the plan replaces the old file, the original name is kept instead.
            val targetName = if (replaces.any { it.name == item.detected.name }) item.detected.name else item.targetName

            val identified = id.copy(candidate = candidate)

            // What would go on disk, so the dialog and the confirmation screen
            // say one path instead of two.
            val destination = item.destination.substringBeforeLast('/') + "/" + targetName

            val warnings = item.warnings + missing.map {
                UiText.of(
                    DropInstallStrings.missingDependency,
                    it.title,
                    instance.minecraftVersion,
                    instance.loader.displayName,
                )
            }
            // When the name reverts, all earlier notes are dropped, because the renamed note among
            // them no longer holds.
            val notes = (if (targetName == item.targetName) item.notes else emptyList()) +
                replaces.map { UiText.of(DropInstallStrings.replaces, it.name) }

            return item.copy(
                targetName = targetName,
                destination = destination,
                warnings = warnings,
                notes = notes,
                identified = identified,
                replaces = replaces,
                dependencies = deps,
                missing = missing,
            )
        } catch (e: ContentException) {
            // Any other content error leaves the row installable and keeps its candidate, but it
            // gets no plan and no message.
            if (e.kind != ContentException.Kind.INCOMPATIBLE) return item.copy(identified = id.copy(candidate = candidate))

            // An incompatible file is shown with the reason as a warning.
            val message = e.toUiText()

            // An incompatible file stays installable, with the reason attached as a warning.
            return item.copy(warnings = item.warnings + message, identified = id.copy(candidate = candidate))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.info("Planning dependencies of dropped {} failed: {}", item.detected.name, e.toString())

            // A failed dependency plan must not take the install with it: the identify
            // already worked and the file is installable without anything that was meant
            // to go with it.
            return item.copy(identified = id.copy(candidate = candidate))
        }
    }

    /**
     * Is a shader loader on the instance, or one a dropped mod brings?
     *
     * Only enabled installed mods count. A dropped mod is judged by its file
     * name or by the mod ids its jar declares.
     */
    private fun hasShaderLoader(mods: List<ContentFile>, items: List<DropItem>): Boolean {
        // This is a case-insensitive substring test, so "Iris-1.7.jar" matches "iris".
        fun shaderMod(text: String?): Boolean =
            text != null && SHADER_LOADERS.any { text.lowercase().contains(it) }

        // Disabled mods do not count.
        if (mods.any { f -> f.enabled && (shaderMod(f.baseName) || shaderMod(f.match?.slug) || shaderMod(f.curseforge?.slug)) }) {
            return true
        }

        // Only dropped mods that will actually be installed count.
        return items.any {
            it.kind == DropKind.MOD && it.installable &&
                (shaderMod(it.detected.name) || it.detected.jar?.mods?.any { m -> shaderMod(m.id) } == true)
        }
    }

    /** Iris from Modrinth with what it needs, minus what the drop already identified. */
    private suspend fun irisOffer(instance: Instance, items: List<DropItem>): IrisOffer {
        return try {
            // Resolves Iris on Modrinth for this instance's version and loader.
            val root = content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, IRIS_SLUG, null)
            val plan = content.plan(instance, ProjectType.MOD, root, InstallTarget.Folder(ContentKind.MODS))

            // What the drop brought with it is installed regardless, so it is
            // not also offered as a download on top.
            val dropped = items.mapNotNull { it.identified?.ref?.projectId }.toSet()
            // Matched by project id only, whatever provider identified the dropped file.
            val iris = plan.items.filter { it.candidate.projectId !in dropped }

            IrisOffer(iris)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed lookup leaves nothing to offer and the drop proceeds;
            // the shaderpack is still copied and shown normally.
            IrisOffer(emptyList(), e.toUiText())
        }
    }

    /**
     * What a mod can be told about before it is installed: the ways it may not
     * start on this instance.
     */
    fun modWarnings(d: Detected, instance: Instance): List<UiText> {
        val out = ArrayList<UiText>()
        val loader = instance.loader

        // A vanilla instance gets this single warning and no further checks.
        if (loader == LoaderType.VANILLA) return listOf(UiText.of(DropInstallStrings.noLoader, instance.name))

        // Without metadata nothing else can be checked.
        if (d.noMetadata) return listOf(UiText.of(DropInstallStrings.noMetadata))

        // Legacy Forge mods are checked only for loader and for Minecraft up to and including
        // 1.12.2. A null match result gives no warning.
        if (d.legacyForge) {
            if (loader != LoaderType.FORGE) {
                out += UiText.of(DropInstallStrings.wrongLoader, "Forge", loader.displayName)
            } else if (
                VersionPredicates.isComparable(instance.minecraftVersion) &&
                VersionPredicates.matchesMaven(instance.minecraftVersion, "(,1.12.2]") == false
            ) {
                out += UiText.of(DropInstallStrings.wrongMinecraft, "1.12.2", instance.minecraftVersion)
            }
            return out
        }

        // Without parsed jar metadata, nothing further is checked.
        val meta = d.jar ?: return out

        val entries = PreLaunchRules.loadedEntries(meta, loader, instance.minecraftVersion)
        // The jar declares mods, but none of them load on this loader. The warning lists the jar's
        // platforms, for example "Fabric / Quilt".
        if (entries.isEmpty() && meta.mods.isNotEmpty()) {
            out += UiText.of(
                DropInstallStrings.wrongLoader,
                meta.platforms.joinToString(" / ") { platformName(it) },
                loader.displayName,
            )
            return out
        }

        // Only the first Minecraft range mismatch is reported. A match that cannot be decided
        // warns nothing.
        if (VersionPredicates.isComparable(instance.minecraftVersion)) {
            entries.firstNotNullOfOrNull { e ->
                e.dependency("minecraft")?.takeIf { dep ->
                    VersionPredicates.matches(instance.minecraftVersion, dep.range, dep.kind) == false
                }
            }?.let { out += UiText.of(DropInstallStrings.wrongMinecraft, it.rangeText, instance.minecraftVersion) }
        }

        return out
    }

    // ---- installing -------------------------------------------------------------------------

    /**
     * Install what the user checked as a background task. A modpack is routed
     * to the pack import instead. Null when nothing is left to install.
     */
    fun install(instance: Instance, analysis: DropAnalysis, choice: DropChoice): Job? {
        // Only checked, installable rows are installed. A world choice applies only to datapacks
        // and only to one of the row's own worlds; otherwise the analysed world stays.
        val chosen = analysis.items
            .filter { it.index in choice.checked && it.installable }
            .map { item ->
                choice.worlds[item.index]
                    ?.takeIf { item.kind == DropKind.DATA_PACK && it in item.worlds }
                    ?.let { withWorld(instance, item, it) }
                    ?: item
            }

        // The modpack is routed right away, outside the task, and only the first one is routed.
        chosen.firstOrNull { it.kind == DropKind.MODPACK }?.let { PackImport.route(services, it.detected.source) }

        val files = chosen.filter { it.kind != DropKind.MODPACK }
        // Iris is installed only when the user opted in, and analysis.iris may be null.
        val iris = if (choice.iris) analysis.iris?.items ?: emptyList() else emptyList()

        // This can return null even though a modpack import was just started.
        if (files.isEmpty() && iris.isEmpty()) return null

        // The title counts dropped files plus Iris itself but not Iris's dependencies. Three files
        // and Iris with one library reads as 4.
        return services.tasks.launch(
            taskKey(instance.id),
            "content",
            UiText.of(DropInstallStrings.installingInto, files.size + iris.count { !it.dependency }, instance.name),
        ) { progress ->
            val result = installNow(instance, files, iris) { f, stage -> progress.report(f, stage) }
            // summary throws when every item failed, so the task ends with an error instead of a
            // toast.
            TaskDone(result.summary(instance.name))
        }
    }

    /** [item], a datapack, retargeted at [world]. */
    fun withWorld(instance: Instance, item: DropItem, world: String): DropItem {
        // Status comes from installedInWorlds as recorded at analysis time, not from a fresh look
        // at the disk.
        val dir = services.instances.gameDir(instance.id).resolve("saves").resolve(world).resolve("datapacks")

        return item.copy(
            status = if (world in item.installedInWorlds) ItemStatus.INSTALLED else ItemStatus.READY,
            targetDir = dir,
            targetName = freeName(dir, item.detected.name),
            destination = "saves/$world/datapacks/${item.detected.name}",
            world = world,
        )
    }

    /**
     * Copy what the user checked, then install the dependencies of what was
     * copied along with [extra]. The [Result] is handed back to the caller.
     */
    suspend fun installNow(
        instance: Instance,
        items: List<DropItem>,
        extra: List<PlanItem> = emptyList(),
        progress: (Float?, UiText?) -> Unit = { _, _ -> },
    ): Result {
        // One checkpoint for the whole drop, and only when something other
        // than a world is part of it.
        if (items.any { it.detected.kind != DropKind.WORLD }) {
            // any() above being true means items is not empty. For example, "a.jar", "b.zip" and
            // "c.jar" give the label "a.jar +2".
            val first = items.first().detected.name
            val label = if (items.size > 1) "$first +${items.size - 1}" else first

            services.restorePoints.checkpoint(instance.id, RestoreReason.INSTALL, label)
        }

        val written = ArrayList<Path>()
        val failed = ArrayList<Pair<String, UiText>>()
        val known = ArrayList<KnownFile>()

        // The denominator leaves the last step for dependencies. With 3 items, progress goes 0,
        // 0.25, 0.5, then 0.75 for the download.
        items.forEachIndexed { done, item ->
            progress(done.toFloat() / (items.size + 1), UiText.of(DropInstallStrings.copying, item.detected.name))

            try {
                // One item failing does not stop the rest. Its name and reason are collected
                // instead.
                val dest = withContext(Dispatchers.IO) { place(instance, item) }

                written.add(dest)

                // Remember where an identified file came from.
                val sp = item.identified

                // Only files that are both identified and hashed are recorded, along with their
                // sha512 when there is one.
                if (sp != null && item.sha1 != null) {
                    known += KnownFile(item.sha1, sp.provider, sp.ref, item.sha512)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("Drop install of {} into {} failed: {}", item.detected.name, instance.id, e.toString())

                failed += item.detected.name to e.toUiText()
            }
        }

        // The sources are remembered even when the dependency download below fails.
        if (known.isNotEmpty()) content.rememberAll(known)

        // Only items that were placed bring their dependencies.
        val succeeded = items.filter { it.detected.name !in failed.map { f -> f.first } }

        // A dependency that this drop itself installs is not downloaded again.
        val dropped = succeeded.mapNotNull { it.identified }.map { it.provider to it.ref.projectId }.toSet()

        // The placed items' dependencies plus the extra ones, once each.
        val deps = (succeeded.flatMap { it.dependencies } + extra).filter { (it.candidate.provider to it.candidate.projectId) !in dropped }.distinctBy { it.candidate.provider to it.candidate.projectId }

        // This stays 0 when the download fails, so the summary does not claim any dependencies.
        var withDeps = 0

        if (deps.isNotEmpty()) {
            progress(items.size.toFloat() / (items.size + 1), UiText.of(DropInstallStrings.downloadingDeps, deps.size))

            try {
                val plan = InstallPlan(instance.id, deps, emptyList())
                val result = content.installPlanned(instance, plan, { p -> progress(p.fraction, BackgroundTasks.downloadDetail(p)) })

                // Dependency files join the written list.
                written += result.written

                withDeps = deps.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only surfaced: the dropped files are really there, so a
                // failed dependency does not make the whole drop a failure.
                failed += deps.joinToString { it.candidate.projectTitle } to e.toUiText()
            }
        }

        // Rescan so the content list shows what was written.
        withContext(Dispatchers.IO) { content.scan(instance.id, true) }

        log.info("Dropped into {}: {} written, {} failed", instance.id, written.size, failed.size)

        return Result(written, withDeps, failed)
    }

    /** Copies one item into place and returns where it landed. */
    private fun place(instance: Instance, item: DropItem): Path {
        // A missing target fails only this item, through the per-item catch in installNow.
        val dir = item.targetDir ?: throw IOException("no target")
        val d = item.detected

        // This also creates a world's datapacks folder when it does not exist yet.
        Files.createDirectories(dir)

        return when {
            // Worlds are tested before isFolder because a world folder takes its own path.
            d.kind == DropKind.WORLD -> placeWorld(dir, item)
            d.isFolder -> {
                // The name is worked out again at copy time, since the folder may have changed
                // after the analysis.
                val name = freeName(dir, item.targetName ?: d.name)

                // Into a staging folder first and renamed into place, so a
                // half-copied one never sits in the directory under its real name.
                val staging = dir.resolve(".allavel-drop-${System.nanoTime()}")

                try {
                    FileTrees.copyRecursively(d.source, staging)
                    FileTrees.move(staging, dir.resolve(name))
                } catch (e: Throwable) {
                    // A failed cleanup does not hide the original error.
                    runCatching { FileTrees.deleteRecursively(staging) }
                    throw e
                }
                // Whatever is left of the staging folder is removed, and failures here are
                // ignored.
                runCatching { FileTrees.deleteRecursively(staging) }

                dir.resolve(name)
            }
            else -> {
                // The staged file sits in the target folder, so the final move is a rename on the
                // same file system, as ATOMIC_MOVE requires.
                val staged = dir.resolve(".allavel-drop-${System.nanoTime()}.part")
                try {
                    Files.copy(d.source, staged, StandardCopyOption.REPLACE_EXISTING)

                    // The copy is hashed again. If the source changed after the analysis, the
                    // install fails instead of placing bytes that the identification no longer
                    // describes.
                    val actual = digests.of(staged).sha1.lowercase()
                    if (item.sha1 != null && actual != item.sha1) throw UserFacingException(UiText.of(DropInstallStrings.changedSinceDrop, d.name))

                    // Through the trash and never `Files.deleteIfExists`: an
                    // installed jar is user content.
                    val trashed = item.replaces.filter { Files.exists(it, LinkOption.NOFOLLOW_LINKS) }.map { original -> original to services.trash.move(original, "content", instance.id) }

                    // The name is picked after the replaced files went to the trash, so a file
                    // that replaces one of the same name gets that name back.
                    val name = freeName(dir, item.targetName ?: d.name)
                    val dest = dir.resolve(name)
                    try {
                        Files.move(staged, dest, StandardCopyOption.ATOMIC_MOVE)
                    } catch (firstError: Exception) {
                        // The old file does not go quietly when the new one cannot land.
                        trashed.forEach { (original, inTrash) ->
                            try {
                                // Restore failures are attached as suppressed, so the move error
                                // is still the one reported.
                                services.trash.restore(inTrash, original, "content")
                            } catch (restoreError: Throwable) {
                                firstError.addSuppressed(restoreError)
                            }
                        }

                        throw firstError
                    }

                    dest
                } finally {
                    // After a successful move this finds nothing. On any failure it removes the
                    // partial copy.
                    Files.deleteIfExists(staged)
                }
            }
        }
    }

    /**
     * Place a world.
     *
     * It goes into a staging folder beside the destination, and the check for
     * `level.dat` happens *before* anything is published: a half-unpacked
     * archive must never sit in `saves/`. The rename is the publish.
     */
    private fun placeWorld(saves: Path, item: DropItem): Path {
        val d = item.detected
        // The folder name is checked again against saves as it is now.
        val name = WorldFiles.freeFolderName(saves, item.targetName ?: worldName(d))
        // Staging inside saves keeps the final move within one folder.
        val staging = saves.resolve(".allavel-drop-${System.nanoTime()}")

        try {
            if (d.isFolder) {
                FileTrees.copyRecursively(d.source, staging)
            } else {
                // Only the entries under the world's prefix are extracted.
                Archives.extractPrefixed(d.source, staging, listOf(d.worldPrefix ?: ""), 16L * 1024 * 1024 * 1024)
            }

            // This checks the staging copy, so an archive without level.dat never shows up in
            // saves.
            if (!Files.isRegularFile(staging.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) {
                throw UserFacingException(UiText.of(DropInstallStrings.noLevelDat, d.name))
            }

            // A `session.lock` copied from the source is not carried along.
            Files.deleteIfExists(staging.resolve("session.lock"))
            FileTrees.move(staging, saves.resolve(name))
        } catch (e: Throwable) {
            runCatching { FileTrees.deleteRecursively(staging) }
            throw e
        }
        runCatching { FileTrees.deleteRecursively(staging) }

        return saves.resolve(name)
    }

    /** The outcome of an install. */
    data class Result(val written: List<Path>, val dependencies: Int, val failed: List<Pair<String, UiText>>) {
        /** One line for the toast. A partial failure is reported, never a silent success. */
        fun summary(target: String): UiText = when {
            // When everything failed and nothing was written, this throws with the first failure's
            // name and reason.
            failed.isNotEmpty() && written.isEmpty() -> throw UserFacingException(UiText.of(DropInstallStrings.allFailed, failed.first().first, failed.first().second))
            failed.isNotEmpty() -> UiText.of(DropInstallStrings.someFailed, written.size, target, failed.joinToString { it.first })
            // For example, 5 written with 2 dependencies reports 3 files plus 2 dependencies.
            dependencies > 0 -> UiText.of(DropInstallStrings.installedWithDeps, written.size - dependencies, target, dependencies)
            else -> UiText.of(DropInstallStrings.installedFiles, written.size, target)
        }
    }

    /**
     * Builds enabled ContentFile entries for the pending drop items. The fingerprint is
     * only computed when the source identifies content by fingerprint.
     */
    private fun filesFor(
        pending: List<DropItem>,
        source: ContentSource,
    ): List<ContentFile> = pending.map { item ->
        ContentFile(
            kind = DropInstallService.contentKindOrMods(item.kind),
            path = item.detected.source,
            baseName = item.detected.name,
            enabled = true,
            size = item.detected.size,
            sha1 = item.sha1,
            sha512 = item.sha512,
            fingerprint = if (source.identifiesByFingerprint) {
                // The fingerprint is taken from the file at its source path, not from its name or
                // size.
                digests.fingerprint(item.detected.source)
            } else {
                // Sources that don't match by fingerprint get null, and no fingerprint is computed.
                null
            },
        )
    }

    companion object {
        /** The service registered with [services], created on first use. */
        fun of(services: AppServices): DropInstallService = services.feature(DropInstallService::class) { DropInstallService(services) }

        /** The Modrinth slug of Iris. */
        const val IRIS_SLUG = "iris"

        /** The kinds that are hashed and looked up by their hash. */
        private val HASHED = setOf(DropKind.MOD, DropKind.SHADER_PACK, DropKind.RESOURCE_PACK, DropKind.DATA_PACK)

        /** The key of the background task that installs into an instance. */
        fun taskKey(instanceId: String): String = "drop-install:$instanceId"

        /** The loaders Iris is offered for. */
        private val IRIS_LOADERS = setOf(LoaderType.FABRIC, LoaderType.QUILT, LoaderType.NEOFORGE)

        /** Name fragments of mods that load shaderpacks. */
        private val SHADER_LOADERS = listOf("iris", "oculus", "optifine", "optifabric")

        /** The content folder a mod-or-pack drop lands in. */
        fun contentKind(kind: DropKind?): ContentKind = when (kind) {
            // Any other kind, null included, has no content folder and throws.
            DropKind.MOD -> ContentKind.MODS
            DropKind.SHADER_PACK -> ContentKind.SHADERS
            DropKind.RESOURCE_PACK -> ContentKind.RESOURCE_PACKS
            else -> throw IllegalArgumentException("$kind has no content folder")
        }

        /** The content folder for a kind; a datapack maps to the resource packs folder. */
        private fun contentKindOrMods(kind: DropKind?): ContentKind = if (kind == DropKind.DATA_PACK) ContentKind.RESOURCE_PACKS else contentKind(kind)

        /** What to search for, and to resolve a pin with, by kind. */
        fun typeOf(kind: DropKind?): ProjectType = when (kind) {
            // Kinds without a project type of their own, null included, are looked up as mods.
            DropKind.MOD -> ProjectType.MOD
            DropKind.SHADER_PACK -> ProjectType.SHADER
            DropKind.RESOURCE_PACK -> ProjectType.RESOURCE_PACK
            DropKind.DATA_PACK -> ProjectType.DATA_PACK
            else -> ProjectType.MOD
        }

        /** A platform, in the words the loader uses of itself. */
        fun platformName(p: ModPlatform): String = when (p) {
            ModPlatform.FABRIC -> "Fabric"
            ModPlatform.QUILT -> "Quilt"
            ModPlatform.FORGE -> "Forge"
            ModPlatform.NEOFORGE -> "NeoForge"
        }

        /**
         * The name a world is filed under.
         *
         * A **folder** keeps its own name. An archive is named by the top
         * folder the scanner found inside it; its file name without the
         * extension is the fallback for an archive that has the world in its
         * root. A name that is not a safe file name becomes "World".
         */
        fun worldName(d: Detected): String {
            // For example, "MyWorld.zip" with no prefix becomes "MyWorld", and the prefix
            // "Survival/" gives "Survival".
            val fallback = if (d.isFolder) d.name else d.name.substringBeforeLast('.')
            val raw = d.worldPrefix?.removeSuffix("/")?.takeIf { it.isNotEmpty() } ?: fallback

            // The name is trimmed before it is checked.
            return raw.trim().takeIf { SafePaths.isSafeFileName(it) } ?: "World"
        }


        /**
         * [name] as it can be written into [dir]: unchanged when neither it nor
         * its `.disabled` form is taken, else the first free "base (n).ext".
         */
        fun freeName(dir: Path, name: String): String {
            // For example, "a.jar" is returned unchanged unless "a.jar" or "a.jar.disabled"
            // already exists.
            if (
                !Files.exists(dir.resolve(name), LinkOption.NOFOLLOW_LINKS) &&
                !Files.exists(dir.resolve("$name.disabled"), LinkOption.NOFOLLOW_LINKS)
            ) {
                return name
            }

            // A dot at index 0 does not count as an extension: ".cfg" becomes ".cfg (2)", "pack"
            // becomes "pack (2)", and "x.tar.gz" becomes "x.tar (2).gz".
            val dot = name.lastIndexOf('.').takeIf { it > 0 }
            val base = dot?.let { name.substring(0, it) } ?: name
            val ext = dot?.let { name.substring(it) } ?: ""

            // Numbering starts at 2, with the existing file counting as the first.
            var n = 2
            while (true) {
                val candidate = "$base ($n)$ext"
                if (
                    !Files.exists(dir.resolve(candidate), LinkOption.NOFOLLOW_LINKS) &&
                    SafePaths.isSafeFileName(candidate)
                ) {
                    return candidate
                }

                n += 1
            }
        }
    }
}
