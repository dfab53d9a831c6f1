package com.allavel.launcher.content

import com.allavel.launcher.core.nbt.Nbt
import com.allavel.launcher.core.nbt.NbtCompound
import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.FileDigests
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The content actor of the instances (or any other game folders [root] names): scans their
 * `mods/`, `resourcepacks/` and `shaderpacks/` folders, identifies the files at every
 * [ContentSource], plans installs with their dependencies, downloads them through a staging
 * folder and applies them, enables, disables, trashes and restores files, and finds updates.
 *
 * The last scan of every folder is published on [snapshots]; identity facts survive in
 * [identities] across scans.
 */
class InstanceContent(
    /** The game folder of an id. */
    private val root: (id: String) -> Path,
    cacheDir: Path,
    private val stagingDir: Path,
    private val downloader: Downloader,
    internal val trash: Trash,
    private val scope: CoroutineScope,
    /** Where installs and updates run as visible tasks; without it they run directly in [scope]. */
    private val tasks: BackgroundTasks? = null,
    sources: List<ContentSource>,
    /** Runs before updates replace files of an instance (e.g. a world backup). */
    val beforeUpdate: suspend (instanceId: String) -> Unit = ::ignoreInstanceId,
    /** Runs before a plan is applied. */
    private val beforeApply: suspend (plan: InstallPlan) -> Unit = ::ignoreInstallPlan,
    /** Runs after a plan is applied (e.g. the trending install report). */
    private val afterApply: suspend (plan: InstallPlan) -> Unit = ::ignoreInstallPlan,
) {
    internal val log: Logger = LoggerFactory.getLogger(InstanceContent::class.java)

    /** File digests, cached by size and modification time. */
    internal val digests = FileDigests()

    /** The cross-provider identity ledger. */
    val identities = IdentityStore(cacheDir)

    /** The sources, most trusted first. */
    private val sources: List<ContentSource> = sources.sortedBy { it.precedence }

    internal val _snapshots = MutableStateFlow<Map<String, ContentSnapshot>>(emptyMap())

    /** The last scan of every folder, by id. */
    val snapshots: StateFlow<Map<String, ContentSnapshot>> = _snapshots.asStateFlow()

    fun source(provider: ContentProvider): ContentSource =
        sources.firstOrNull { it.provider == provider } ?: error("No content source for $provider")

    fun folder(instanceId: String, kind: ContentKind): Path = root(instanceId).resolve(kind.folder)

    private fun targetDir(instanceId: String, target: InstallTarget): Path = when (target) {
        is InstallTarget.Folder -> folder(instanceId, target.kind)
        is InstallTarget.World -> root(instanceId).resolve(SAVES).resolve(safeFileName(target.worldFolder)).resolve(DATAPACKS)
    }

    // ---- scanning & identity ------------------------------------------------------------------

    /** Describes one content file as the scan sees it. */
    fun describe(kind: ContentKind, path: Path): ContentFile {
        val name = path.fileName.toString()
        val digest = digests.of(path)
        val identity = identities.get(digest.sha1)
        return ContentFile(
            kind = kind,
            path = path,
            baseName = name.removeSuffix(DISABLED),
            enabled = !name.endsWith(DISABLED),
            size = Files.size(path),
            sha1 = digest.sha1,
            sha512 = digest.sha512,
            link = Files.isSymbolicLink(path) || FileLinks.isLink(path),
            identity = identity,
            fingerprint = identity?.fingerprint ?: digest.fingerprint,
        )
    }

    private fun contentPaths(instanceId: String, kind: ContentKind): List<Path> {
        val dir = folder(instanceId, kind)
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { entries ->
            entries.filter { p ->
                val name = p.fileName.toString().removeSuffix(DISABLED)
                Files.isRegularFile(p) && name.substringAfterLast('.', "").lowercase() in kind.extensions
            }.toList()
        }
    }

    /**
     * Scans the [kinds] folders of [instanceId] and publishes the result; kinds not scanned keep
     * their files from the previous snapshot. With [includeUpdates], the identity records of the
     * files found are stamped as seen, so they outlive the ledger's retention.
     */
    fun scan(
        instanceId: String,
        includeUpdates: Boolean = false,
        kinds: List<ContentKind> = ContentKind.entries,
    ): ContentSnapshot {
        val previous = _snapshots.value[instanceId]
        val scanned = kinds.flatMap { kind ->
            contentPaths(instanceId, kind).mapNotNull { path ->
                // A file that vanished or could not be read between listing and hashing is left out.
                runCatching { describe(kind, path) }
                    .onFailure { log.debug("Skipping unreadable {}: {}", path, it.toString()) }
                    .getOrNull()
            }
        }
        val kept = previous?.files.orEmpty().filter { it.kind !in kinds }
        val files = (kept + scanned).sortedWith(compareBy<ContentFile> { it.kind.ordinal }.thenBy { it.baseName.lowercase() })
        val snapshot = ContentSnapshot(files, System.currentTimeMillis(), previous?.identifyErrors.orEmpty())
        _snapshots.update { it + (instanceId to snapshot) }
        if (includeUpdates) {
            val now = identities.now()
            val seen = scanned.mapNotNull { f -> f.identity?.takeIf { now - (it.seen ?: 0L) >= IdentityStore.SEEN_REFRESH }?.sha1 }.toSet()
            if (seen.isNotEmpty()) identities.update { doc ->
                doc.copy(files = doc.files.mapValues { (sha1, record) -> if (sha1 in seen) record.copy(seen = now) else record })
            }
        }
        return snapshot
    }

    /** Scans without asking any source; identities already in the ledger are attached. */
    internal fun identifyLocally(instanceId: String): ContentSnapshot = scan(instanceId)

    /** Scans [instanceId] and identifies its files at every source. */
    suspend fun identify(instanceId: String): ContentSnapshot {
        withContext(Dispatchers.IO) { identifyLocally(instanceId) }
        for (source in sources) crossIdentify(instanceId, source, source.provider)
        return _snapshots.value[instanceId] ?: withContext(Dispatchers.IO) { scan(instanceId) }
    }

    fun identifyInBackground(instanceId: String): Job = scope.launch { identifyQuietly(instanceId) }

    /**
     * Asks [source] about the files of [instanceId] it has no reference for. Hashes the source
     * recently reported unknown are not asked again; with [searchProvider] false, only the
     * ledger is consulted. A failure is recorded on the snapshot and rethrown.
     */
    internal suspend fun identifyWith(instanceId: String, source: ContentSource, searchProvider: Boolean) {
        val snapshot = _snapshots.value[instanceId] ?: withContext(Dispatchers.IO) { identifyLocally(instanceId) }
        val now = identities.now()
        val pending = snapshot.files.filter { f ->
            val sha1 = f.sha1
            sha1 != null && f.ref(source.provider) == null && !identities.isRecentlyUnknown(source.provider, sha1, now)
        }
        if (searchProvider && pending.isNotEmpty()) {
            try {
                val asked = if (source.identifiesByFingerprint) withContext(Dispatchers.IO) { withFingerprints(pending) } else pending
                val found = source.identify(asked)
                rememberAll(asked.mapNotNull { f -> f.sha1?.let { sha1 -> found[sha1]?.let { KnownFile(sha1, source.provider, it, f.sha512) } } })
                val unknown = asked.mapNotNull { it.sha1 }.filter { it !in found }
                if (unknown.isNotEmpty()) identities.update { doc ->
                    doc.copy(unknown = doc.unknown + (source.provider to (doc.unknown[source.provider].orEmpty() + unknown.associateWith { now })))
                }
                setIdentifyError(instanceId, source.provider, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setIdentifyError(instanceId, source.provider, e.toUiText())
                throw e
            }
        }
        republish(instanceId)
    }

    private fun setIdentifyError(instanceId: String, provider: ContentProvider, error: UiText?) {
        _snapshots.update { all ->
            val s = all[instanceId] ?: return@update all
            all + (instanceId to s.copy(identifyErrors = if (error == null) s.identifyErrors - provider else s.identifyErrors + (provider to error)))
        }
    }

    /** Records identity facts in the ledger. */
    fun rememberAll(known: List<KnownFile>) = identities.rememberAll(known)

    /** Re-attaches the ledger's identities to the published snapshot of [instanceId]. */
    internal fun republish(instanceId: String) {
        _snapshots.update { all ->
            val s = all[instanceId] ?: return@update all
            all + (instanceId to s.copy(files = s.files.map { f -> f.copy(identity = identities.get(f.sha1) ?: f.identity) }))
        }
    }

    /** Whether the mods folder differs from its last scan: files added, removed or changed in size. */
    suspend fun edited(instanceId: String): Boolean = withContext(Dispatchers.IO) {
        val known = _snapshots.value[instanceId]?.ofKind(ContentKind.MODS) ?: return@withContext false
        val onDisk = contentPaths(instanceId, ContentKind.MODS).map { it.fileName.toString() to Files.size(it) }.toSet()
        onDisk != known.map { it.fileName to it.size }.toSet()
    }

    // ---- resolving & planning -----------------------------------------------------------------

    /**
     * The release to install for [projectId] (an id or a slug): the exact [versionId] when
     * given, else the preferred compatible release.
     */
    suspend fun resolveRoot(
        provider: ContentProvider,
        instance: Instance,
        type: ProjectType,
        projectId: String,
        versionId: String?,
    ): Candidate {
        val source = source(provider)
        if (versionId != null) {
            val candidate = source.candidate(versionId, projectId)
                ?: throw ContentException(ContentException.Kind.VERSION_NOT_FOUND, UiText.of(ContentStrings.versionNotFound, versionId), projectId)
            if (candidate.projectId != projectId && source.findProject(projectId)?.id != candidate.projectId) {
                throw ContentException(ContentException.Kind.WRONG_PROJECT, UiText.of(ContentStrings.wrongProject, versionId), projectId)
            }
            return candidate
        }
        val project = source.findProject(projectId)
            ?: throw ContentException(ContentException.Kind.PROJECT_NOT_FOUND, UiText.of(ContentStrings.projectNotFound, projectId), projectId)
        return ReleaseChannel.preferred(source.candidates(project.id, instance, type)) { it.channel }
            ?: throw ContentException(
                ContentException.Kind.NO_COMPATIBLE_VERSION,
                UiText.of(ContentStrings.noCompatibleVersion, project.title, instance.minecraftVersion, instance.loader.displayName),
                project.title,
            )
    }

    /** The release to install for dependency [d]: its pin when still compatible, else the preferred one. */
    internal suspend fun choose(source: ContentSource, instance: Instance, type: ProjectType, d: DependencyRef): Candidate? {
        val pin = pinnedCandidate(d, source)
        val projectId = d.projectId ?: pin?.projectId ?: return null
        return chosenCandidate(emptyMap(), projectId, pin, source, instance, type)
    }

    /** Installed project id → version id at [provider]. */
    private fun installedAt(snapshot: ContentSnapshot, provider: ContentProvider): Map<String, String> =
        snapshot.files.mapNotNull { f -> f.ref(provider)?.let { it.projectId to it.versionId } }.toMap()

    /**
     * Plans installing [root] into [target] of [instance]: the root (unless it is installed and
     * [reinstallExisting] is off), its required dependencies level by level, and the optional
     * dependencies named in [optionalProjectIds]; the other optional ones become suggestions.
     */
    suspend fun plan(
        instance: Instance,
        type: ProjectType,
        root: Candidate,
        target: InstallTarget,
        withDependencies: Boolean = true,
        optionalProjectIds: Set<String> = emptySet(),
        reinstallExisting: Boolean = false,
    ): InstallPlan {
        val snapshot = withContext(Dispatchers.IO) { scan(instance.id) }
        val dir = targetDir(instance.id, target)
        val items = mutableListOf<PlanItem>()
        val skipped = mutableListOf<Skip>()
        val skipInfo = mutableMapOf<String, SkipInfo>()

        val existing = when (target) {
            is InstallTarget.Folder -> snapshot.ofKind(target.kind).filter { it.ref(root.provider)?.projectId == root.projectId }
            is InstallTarget.World -> emptyList()
        }
        val crossSource = InstalledIndex(snapshot.files).of(root.provider, root.projectId, root.ref.slug, root.ref.title)
        when {
            !reinstallExisting && existing.any { it.ref(root.provider)?.versionId == root.versionId } -> {
                skipped += Skip(root.projectId, root.projectTitle, SkipReason.ALREADY_INSTALLED)
                skipInfo[root.projectId] = SkipInfo(installedVersion = root.versionNumber)
            }
            !reinstallExisting && existing.isEmpty() && crossSource?.otherSource != null -> {
                skipped += Skip(root.projectId, root.projectTitle, SkipReason.ALREADY_INSTALLED)
                skipInfo[root.projectId] = SkipInfo(installedVersion = crossSource.version, otherSource = crossSource.otherSource)
            }
            else -> items += PlanItem(
                candidate = root,
                dir = dir,
                replaces = existing.map { it.path } + listOfNotNull(dir.resolve(root.file.fileName).takeIf { target is InstallTarget.World && Files.exists(it) }),
                keepDisabled = existing.isNotEmpty() && existing.none { it.enabled },
            )
        }
        if (!withDependencies) return InstallPlan(instance.id, items, skipped, skipInfo = skipInfo, trashReplaced = true)

        val depType = if (type == ProjectType.MODPACK) ProjectType.MOD else type
        val depDir = if (target is InstallTarget.World) dir else ContentKind.of(depType)?.let { folder(instance.id, it) } ?: dir
        val source = source(root.provider)
        val installed = installedAt(snapshot, root.provider)
        val seen = HashSet(installed.keys).apply { add(root.projectId) }

        // Optional dependencies: the ticked ones are installed, the rest suggested.
        val suggestions = mutableListOf<Suggestion>()
        val picked = mutableListOf<Candidate>()
        val optional = root.optional.filter { it.projectId == null || it.projectId !in seen }
        for (c in chooseAllCandidates(optional, source, instance, depType).filterNotNull()) {
            if (!seen.add(c.projectId)) continue
            if (c.projectId in optionalProjectIds) {
                picked += c
                items += PlanItem(c, depDir, dependency = true, neededBy = root.projectTitle, optional = true)
            } else {
                suggestions += Suggestion(c, root.projectTitle)
            }
        }
        val deps = requiredOf(listOf(root) + picked, source, instance, depType, depDir, installed, seen)
        items += deps.items
        skipped += deps.skipped
        skipInfo += deps.info
        return InstallPlan(instance.id, items, skipped, suggestions, skipInfo, trashReplaced = true)
    }

    private class Required(val items: List<PlanItem>, val skipped: List<Skip>, val info: Map<String, SkipInfo>)

    /** The required dependencies of [roots] not yet installed nor in [seen], level by level. */
    private suspend fun requiredOf(
        roots: List<Candidate>,
        source: ContentSource,
        instance: Instance,
        type: ProjectType,
        dir: Path,
        installed: Map<String, String>,
        seen: MutableSet<String>,
    ): Required {
        val items = mutableListOf<PlanItem>()
        val missing = mutableListOf<Pair<String, String>>()
        var level = roots.flatMap { r -> r.required.map { it to r.projectTitle } }
        while (level.isNotEmpty()) {
            val pins = resolvePinned(level, source)
            val wanted = level.zip(pins).mapNotNull { (dep, pin) ->
                val projectId = dep.first.projectId ?: pin?.projectId ?: return@mapNotNull null
                if (projectId in installed || !seen.add(projectId)) null else Triple(projectId, pin, dep.second)
            }
            val chosen = resolveChosen(wanted, installed, source, instance, type)
            val next = mutableListOf<Pair<DependencyRef, String>>()
            for ((w, c) in wanted.zip(chosen)) {
                if (c == null) {
                    missing += w.first to w.third
                } else {
                    items += PlanItem(c, dir, dependency = true, neededBy = w.third)
                    next += c.required.map { it to c.projectTitle }
                }
            }
            level = next
        }
        val titles = if (missing.isEmpty()) emptyMap() else source.projectTitles(missing.map { it.first })
        return Required(
            items,
            missing.map { (id, _) -> Skip(id, titles[id] ?: id, SkipReason.NO_COMPATIBLE_VERSION) },
            missing.associate { (id, neededBy) -> id to SkipInfo(neededBy = neededBy) },
        )
    }

    /** [items] plus the required dependencies of their releases that are not installed yet. */
    suspend fun withDependencies(instance: Instance, items: List<PlanItem>): InstallPlan {
        val snapshot = withContext(Dispatchers.IO) { scan(instance.id) }
        val all = items.toMutableList()
        val skipped = mutableListOf<Skip>()
        val info = mutableMapOf<String, SkipInfo>()
        for ((provider, group) in items.groupBy { it.candidate.provider }) {
            val installed = installedAt(snapshot, provider)
            val seen = HashSet(installed.keys).apply { addAll(group.map { it.candidate.projectId }) }
            for ((dir, inDir) in group.groupBy { it.dir }) {
                val type = ContentKind.entries.firstOrNull { folder(instance.id, it) == dir }?.type ?: ProjectType.MOD
                val deps = requiredOf(inDir.map { it.candidate }, source(provider), instance, type, dir, installed, seen)
                all += deps.items
                skipped += deps.skipped
                info += deps.info
            }
        }
        return InstallPlan(instance.id, all, skipped, skipInfo = info)
    }

    /**
     * Refuses a plan that cannot be installed as it is: files that may only be downloaded from the
     * provider's site, releases incompatible with what is installed or planned, and (unless
     * [allowMissing]) required dependencies without a compatible version.
     */
    fun requireComplete(plan: InstallPlan, draft: Instance, allowMissing: Boolean = false): InstallPlan {
        if (plan.blocked.isNotEmpty()) throw ContentException.distributionDisabled(plan.blocked)
        val present = _snapshots.value[plan.instanceId]?.files.orEmpty()
        for (item in plan.items) {
            val c = item.candidate
            val clash = present.firstOrNull { f -> f.ref(c.provider)?.projectId?.let { it in c.incompatible } == true }
                ?.let { it.ref(c.provider)?.title?.ifBlank { null } ?: it.displayName }
                ?: plan.items.firstOrNull { it.candidate.projectId in c.incompatible }?.candidate?.projectTitle
            if (clash != null) {
                throw ContentException(ContentException.Kind.INCOMPATIBLE, UiText.of(ContentStrings.incompatibleWith, c.projectTitle, clash), c.projectTitle, clash)
            }
        }
        if (!allowMissing) plan.missing.firstOrNull()?.let { skip ->
            throw ContentException(
                ContentException.Kind.DEPENDENCY_MISSING,
                UiText.of(ContentStrings.dependencyMissing, skip.title, draft.minecraftVersion, draft.loader.displayName),
                plan.skipInfo[skip.projectId]?.neededBy.orEmpty(),
                skip.title,
            )
        }
        return plan
    }

    // ---- applying -----------------------------------------------------------------------------

    /** Downloads and applies [plan]; returns the paths written, one per item. */
    suspend fun apply(plan: InstallPlan, progress: (DownloadProgress) -> Unit = {}): List<Path> =
        applyVerified(plan, progress) { _, _ -> }

    /**
     * Downloads every item of [plan] into a staging folder, runs [verify] on each staged file
     * (a throw aborts before anything is written), then moves them into place.
     */
    suspend fun applyVerified(
        plan: InstallPlan,
        progress: (DownloadProgress) -> Unit = {},
        verify: (PlanItem, Path) -> Unit,
    ): List<Path> {
        if (plan.items.isEmpty()) return emptyList()
        if (plan.blocked.isNotEmpty()) throw ContentException.distributionDisabled(plan.blocked)
        beforeApply(plan)
        val staging = stagingDir.resolve(UUID.randomUUID().toString())
        val staged = plan.items.mapIndexed { i, item ->
            val name = safeFileName(item.candidate.file.fileName)
            item to source(item.candidate.provider).downloadRequest(item.candidate, staging.resolve(i.toString()).resolve(name))
        }
        try {
            return withContext(Dispatchers.IO) {
                createStagingParents(staged)
                downloader.downloadAll(staged.map { it.second }, progress)
                verifyStaged(staged, verify)
                applyVerifiedWritten(staged, plan)
            }.also { afterApply(plan) }
        } finally {
            withContext(Dispatchers.IO) {
                deleteStaging(staging).onFailure { log.warn("Could not delete staging folder {}", staging, it) }
            }
        }
    }

    /** Applies [plan] for [instance] and reports what was installed. */
    suspend fun installPlanned(
        instance: Instance,
        plan: InstallPlan,
        onProgress: (DownloadProgress) -> Unit = {},
        verify: (PlanItem, Path) -> Unit = { _, _ -> },
    ): InstallResult {
        val written = applyVerified(plan, onProgress, verify)
        val tooOld = withContext(Dispatchers.IO) { outdatedBy(instance, plan, written) }
        return InstallResult(written, plan.dependencies.firstOrNull { it.isUpdate }?.candidate?.projectTitle, tooOld)
    }

    /** The first installed mod too old for what the newly written mods require. */
    private fun outdatedBy(instance: Instance, plan: InstallPlan, written: List<Path>): DependencyRanges.Outdated? {
        if (instance.loader == LoaderType.VANILLA) return null
        val newJars = plan.items.zip(written)
            .filter { (item, path) -> item.candidate.file.fileName.endsWith(".jar") && Files.isRegularFile(path) }
            .map { (item, path) -> item.candidate.projectTitle to ModMetadataReader.readOwn(path) }
        if (newJars.isEmpty()) return null
        val writtenSet = written.toSet()
        val installed = (_snapshots.value[plan.instanceId]?.ofKind(ContentKind.MODS).orEmpty())
            .filter { it.enabled && it.path !in writtenSet }
            .map { it to ModMetadataReader.readOwn(it.path) }
        return DependencyRanges.outdated(newJars, installed, instance.loader).firstOrNull()
    }

    /** Installs [root] into [target] of [instance] as a background task. */
    fun install(instance: Instance, type: ProjectType, root: Candidate, target: InstallTarget): Job =
        launchTask(installKey(instance.id, root.provider, root.projectId), UiText.of(ContentStrings.installingInto, root.projectTitle, instance.name)) { p ->
            installWithPlan({ requireComplete(plan(instance, type, root, target), instance) }, root, instance, p)
        }

    /** Installs a reviewed [plan] for [root] as a background task. */
    fun install(instance: Instance, root: Candidate, plan: InstallPlan, allowMissing: Boolean = false): Job =
        launchTask(installKey(instance.id, root.provider, root.projectId), UiText.of(ContentStrings.installingInto, root.projectTitle, instance.name)) { p ->
            installWithPlan({ requireComplete(plan, instance, allowMissing) }, root, instance, p)
        }

    /**
     * Installs a reviewed [plan] whose root is the release [versionId] as a background task;
     * with [reinstall], a root that replaces its own installed version still counts as the root.
     */
    fun installInBackground(
        instance: Instance,
        versionId: String,
        plan: InstallPlan,
        allowPartial: Boolean = false,
        reinstall: Boolean = false,
    ): Job {
        val root = plan.items.firstOrNull { it.candidate.versionId == versionId && (reinstall || !it.dependency) }?.candidate
            ?: plan.items.firstOrNull()?.candidate
            ?: return Job().apply { complete() }
        return install(instance, root, plan, allowPartial)
    }

    private fun launchTask(
        key: String,
        title: UiText,
        block: suspend (onProgress: (DownloadProgress) -> Unit) -> TaskDone,
    ): Job = tasks?.launch(key, TASK_GROUP, title) { progress -> runTask(progress, block) }
        ?: scope.launch { block {} }

    // ---- updates ------------------------------------------------------------------------------

    /** Whether [file]'s updates are [source]'s to find: the most trusted source that knows it. */
    fun owns(source: ContentSource, file: ContentFile): Boolean =
        sources.firstOrNull { file.ref(it.provider) != null }?.provider == source.provider

    private suspend fun filesOf(instanceId: String): List<ContentFile> =
        (_snapshots.value[instanceId] ?: withContext(Dispatchers.IO) { scan(instanceId) }).files

    /** The updates of every source; any source's failure fails the check. */
    suspend fun checkUpdates(instance: Instance): List<ContentUpdate> {
        val files = filesOf(instance.id)
        return coroutineScope { sources.map { s -> async { ownedUpdates(files, s, instance) } }.awaitAll().flatten() }
    }

    /** The updates of every source that answered, and the failure of each that did not. */
    suspend fun checkUpdatesTolerant(instance: Instance): Pair<List<ContentUpdate>, Map<ContentProvider, Exception>> {
        val files = filesOf(instance.id)
        val results = coroutineScope { sources.map { s -> async { ownedUpdatesOrFailure(files, s, instance) } }.awaitAll() }
        val updates = results.flatMap { it.second.getOrNull().orEmpty() }
        val failures = results.mapNotNull { (provider, result) ->
            result.exceptionOrNull()?.let { provider to (it as? Exception ?: RuntimeException(it)) }
        }.toMap()
        return updates to failures
    }

    suspend fun changelogs(instance: Instance, update: ContentUpdate): List<VersionChangelog> =
        source(update.latest.provider).changelogs(instance, update)

    /** The public changelog of [candidate], when its source offers one. */
    suspend fun changelog(candidate: Candidate): VersionChangelog? = source(candidate.provider).changelog(candidate)

    /** The provider whose release [file] is taken to be: the most trusted source that knows it. */
    fun providerOf(file: ContentFile): ContentProvider? =
        sources.firstOrNull { file.ref(it.provider) != null }?.provider

    /** Whether [provider] was recently asked about [sha1] and did not know it. */
    fun isSourceMatch(provider: ContentProvider, sha1: String): Boolean =
        identities.isRecentlyUnknown(provider, sha1, identities.now())

    /** The releases [file]'s project offers for [instance]; with [showAll], incompatible ones too. */
    suspend fun versionChoices(instance: Instance, file: ContentFile, showAll: Boolean): List<VersionChoice> {
        val provider = providerOf(file) ?: return emptyList()
        val ref = file.ref(provider) ?: return emptyList()
        return source(provider).versionChoices(ref.projectId, instance, file.kind.type, showAll)
    }

    /**
     * A plan replacing [file] by the release [choice], in its folder and state, with the required
     * dependencies not installed yet; an incompatible pick ([forceLoader]) brings no dependencies.
     */
    suspend fun planVersionChange(instance: Instance, file: ContentFile, choice: Candidate, forceLoader: Boolean = false): InstallPlan {
        val item = PlanItem(choice, file.path.parent, replaces = listOf(file.path), keepDisabled = !file.enabled)
        if (forceLoader) return InstallPlan(instance.id, listOf(item), emptyList(), trashReplaced = true)
        return withDependencies(instance, listOf(item)).copy(trashReplaced = true)
    }

    /** A plan replacing each updated file by its newer release, in its own folder and state. */
    fun planUpdates(instance: Instance, updates: List<ContentUpdate>): InstallPlan = InstallPlan(
        instanceId = instance.id,
        items = updates.map { u ->
            PlanItem(u.latest, u.file.path.parent, replaces = listOf(u.file.path), keepDisabled = !u.file.enabled)
        },
        skipped = emptyList(),
        trashReplaced = true,
    )

    /** Applies [updates] to [instance] as a background task; [onDone] runs once they are applied. */
    fun applyUpdates(instance: Instance, updates: List<ContentUpdate>, onDone: () -> Unit = {}): Job =
        launchTask("$UPDATE_KEY${instance.id}", UiText.of(ContentStrings.updatingContent, instance.name)) { p ->
            applyUpdatesTask(updates, this, instance, onDone, p)
        }

    // ---- file operations ----------------------------------------------------------------------

    /** Enables or disables [file] by renaming it; returns its new path. */
    fun setEnabled(instanceId: String, file: ContentFile, enabled: Boolean): Path {
        val target = file.path.resolveSibling(if (enabled) file.baseName else file.baseName + DISABLED)
        if (target == file.path) return target
        if (Files.exists(target)) {
            throw ContentException(ContentException.Kind.FILE_EXISTS, UiText.of(ContentStrings.fileExists, target.name), target.name)
        }
        Files.move(file.path, target)
        scan(instanceId, kinds = listOf(file.kind))
        return target
    }

    /** Moves [file] to the trash; returns where it now lives. */
    fun trash(instanceId: String, file: ContentFile): Path {
        val moved = trash.move(file.path, TRASH_CATEGORY, instanceId)
        scan(instanceId, kinds = listOf(file.kind))
        return moved
    }

    /** Puts a trashed file back into the [kind] folder of [instanceId]. */
    fun restore(instanceId: String, trashed: Path, kind: ContentKind): Path {
        if (!Files.exists(trashed)) throw NoSuchFileException(trashed.toString())
        val destination = folder(instanceId, kind).resolve(safeFileName(trashed.name))
        if (Files.exists(destination)) {
            throw ContentException(ContentException.Kind.FILE_EXISTS, UiText.of(ContentStrings.fileExists, trashed.name), trashed.name)
        }
        Files.createDirectories(destination.parent)
        val restored = trash.restore(trashed, destination, TRASH_CATEGORY)
        scan(instanceId, kinds = listOf(kind))
        return restored
    }

    /** Puts a trashed [file] back where its kind lives. */
    fun restore(instanceId: String, trashed: Path, file: ContentFile): Path = restore(instanceId, trashed, file.kind)

    /** Copies [file] into the same folder of [targetId], disabled. False when it is there already or the copy failed. */
    fun copyDisabled(file: ContentFile, targetId: String): Boolean = try {
        val dir = Files.createDirectories(folder(targetId, file.kind))
        val dest = dir.resolve(safeFileName(file.baseName) + DISABLED)
        if (Files.exists(dest) || Files.exists(dir.resolve(file.baseName))) {
            false
        } else {
            Files.copy(file.path, dest)
            true
        }
    } catch (e: Exception) {
        log.warn("Could not copy {} into {}: {}", file.path, targetId, e.toString())
        false
    }

    // ---- worlds -------------------------------------------------------------------------------

    /** The worlds of [instanceId], most recently played first. */
    fun listWorlds(instanceId: String): List<WorldSummary> {
        val saves = root(instanceId).resolve(SAVES)
        if (!Files.isDirectory(saves)) return emptyList()
        val dirs = Files.list(saves).use { s -> s.filter { Files.isRegularFile(it.resolve(LEVEL_DAT)) }.toList() }
        return dirs.map { dir ->
            val level = runCatching { levelOf(dir) }.getOrNull()
            WorldSummary(
                folderName = dir.name,
                name = level?.name ?: dir.name,
                lastPlayed = level?.lastPlayed ?: runCatching { Files.getLastModifiedTime(dir.resolve(LEVEL_DAT)).toMillis() }.getOrNull(),
                gameMode = level?.gameMode,
                cheats = level?.cheats,
                version = level?.version,
                sizeBytes = null,
            )
        }.sortedByDescending { it.lastPlayed ?: 0L }
    }

    /** The world folder names of [instance], most recently played first. */
    fun worlds(instance: Instance): List<String> = listWorlds(instance.id).map { it.folderName }

    /** What `level.dat` of world [folder] says, or null when it cannot be read. */
    fun worldLevelData(instanceId: String, folder: String): WorldLevelData? =
        runCatching { levelOf(root(instanceId).resolve(SAVES).resolve(safeFileName(folder))) }.getOrNull()

    private fun levelOf(world: Path): WorldLevelData {
        val data = Nbt.readGzip(world.resolve(LEVEL_DAT)).compound("Data") ?: NbtCompound()
        return WorldLevelData(
            name = data.string("LevelName"),
            gameMode = data.number("GameType")?.toInt()?.let { GAME_MODES.getOrNull(it) },
            difficulty = data.number("Difficulty")?.toInt()?.let { DIFFICULTIES.getOrNull(it) },
            hardcore = data.number("hardcore")?.let { it.toInt() != 0 },
            cheats = data.number("allowCommands")?.let { it.toInt() != 0 },
            version = data.compound("Version")?.string("Name"),
            lastPlayed = data.number("LastPlayed")?.toLong(),
            seed = data.compound("WorldGenSettings")?.number("seed")?.toLong() ?: data.number("RandomSeed")?.toLong(),
        )
    }

    companion object {
        private const val DISABLED = ".disabled"
        private const val SAVES = "saves"
        private const val DATAPACKS = "datapacks"
        private const val LEVEL_DAT = "level.dat"
        private const val TASK_GROUP = "content"
        private const val TRASH_CATEGORY = "content"
        private const val UPDATE_KEY = "content-updates:"
        private val GAME_MODES = listOf("survival", "creative", "adventure", "spectator")
        private val DIFFICULTIES = listOf("peaceful", "easy", "normal", "hard")

        /** The background-task key of installing [projectId] into [instanceId]. */
        fun installKey(instanceId: String, provider: ContentProvider, projectId: String): String =
            installKeyPrefix(instanceId, provider) + projectId

        /** The common start of the install keys of [instanceId] at [provider]. */
        fun installKeyPrefix(instanceId: String, provider: ContentProvider): String =
            "content-install:$instanceId:${provider.name.lowercase()}:"

        /** [name] when it is safe as a single path segment; else a [ContentException]. */
        fun safeFileName(name: String): String {
            val bad = name.isBlank() || name == "." || name == ".." || name.length > 255 ||
                name.any { it == '/' || it == '\\' || it == ':' || it.isISOControl() } || name.trim() != name
            if (bad) throw ContentException(ContentException.Kind.BAD_FILE_NAME, UiText.of(ContentStrings.badFileName, name), name)
            return name
        }

        /** The (name, version) a mod JAR declares about itself; null where it says nothing. */
        fun jarMetadata(path: Path): Pair<String?, String?> {
            val mod = ModMetadataReader.readOwn(path).mods.firstOrNull()
            return mod?.name?.takeIf { it.isNotBlank() } to mod?.version?.takeIf { it.isNotBlank() }
        }
    }
}

/** What an install wrote, and what its summary reports. */
class InstallResult(
    val written: List<Path>,
    /** A dependency that was updated because the installed one was too old. */
    private val updatedDependency: String?,
    /** An installed mod still too old for what was installed. */
    private val tooOld: DependencyRanges.Outdated?,
) {
    fun summary(title: String, instanceName: String, dependencies: Int): UiText = when {
        tooOld != null -> UiText.of(ContentStrings.installedTooOld, title, instanceName, tooOld.neededBy, tooOld.modId, tooOld.range, tooOld.version)
        updatedDependency != null -> UiText.of(ContentStrings.installedUpdatedDeps, title, instanceName, dependencies, updatedDependency)
        dependencies > 0 -> UiText.of(ContentStrings.installedWithDeps, title, instanceName, dependencies)
        else -> UiText.of(ContentStrings.installed, title, instanceName)
    }
}

/** A world of an instance as its listing shows it. */
data class WorldSummary(
    val folderName: String,
    val name: String,
    val lastPlayed: Long?,
    val gameMode: String?,
    val cheats: Boolean?,
    val version: String?,
    val sizeBytes: Long?,
)

/** What a world's `level.dat` says; null where it says nothing. */
data class WorldLevelData(
    val name: String?,
    val gameMode: String?,
    val difficulty: String?,
    val hardcore: Boolean?,
    val cheats: Boolean?,
    val version: String?,
    val lastPlayed: Long?,
    val seed: Long?,
)
// ---- WithFingerprints

/** [withFingerprints] ensure each file has its fingerprint (computed if needed). */
private fun InstanceContent.withFingerprints(pending: List<ContentFile>): List<ContentFile> =
    pending.map { f ->
        val fingerprint = f.identity?.fingerprint ?: digests.fingerprint(f.path)
        // Files are hashed only when no identity fingerprint exists.
        f.copy(fingerprint = fingerprint)
    }
// ---- ChooseCandidateOrNull


private suspend fun InstanceContent.chooseCandidateOrNull(
    source: ContentSource, instance: Instance, depType: ProjectType, d: DependencyRef,
): Candidate? = try {
    choose(source, instance, depType, d)
} catch (e: Throwable) {
    null
}
// ---- ChooseAllCandidates


// Each pick runs in parallel; a null means choosing that dependency failed.
private suspend fun InstanceContent.chooseAllCandidates(
    opt: List<DependencyRef>,
    source: ContentSource,
    instance: Instance,
    depType: ProjectType,
): List<Candidate?> = coroutineScope {
    // Results keep the order of opt. A failed pick yields null and doesn't cancel its siblings.
    opt.map { d -> async { chooseCandidateOrNull(source, instance, depType, d) } }.awaitAll()
}
// ---- BackgroundIdentify


private suspend fun InstanceContent.identifyQuietly(instanceId: String) {
    try {
        identify(instanceId)
    } catch (e: CancellationException) {
        // Cancellation must propagate; every other failure is only logged.
        throw e
    } catch (e: Exception) {
        log.debug("Background identification of {} failed: {}", instanceId, e.toString())
    }
}
// ---- DeleteStaging


/**
 * Any deletion failure is returned as a failed Result, not thrown.
 */
private suspend fun deleteStaging(staging: Path): Result<Unit> = runCatching {
    FileTrees.deleteRecursively(staging)
}
// ---- CreateStagingParents


// Creates the parent directory of every staged download target.
private suspend fun createStagingParents(staged: List<Pair<PlanItem, DownloadRequest>>) {
    // createDirectories accepts existing directories, so targets sharing a parent do not fail.
    staged.forEach { (_, request) ->
        Files.createDirectories(request.target.parent)
    }
}
// ---- VerifyStaged


private suspend fun verifyStaged(
    staged: List<Pair<PlanItem, DownloadRequest>>,
    verify: (PlanItem, Path) -> Unit,
) {
    // Runs in list order; a throw from verify skips the remaining items.
    staged.forEach { (item, request) -> verify(item, request.target) }
}
