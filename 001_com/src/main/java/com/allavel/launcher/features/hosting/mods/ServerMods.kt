/*
 * Manages the `mods/` folder of a local server. It searches Modrinth and CurseForge for mods that
 * can run on a server, lists installed jars with their sides, and previews and installs plans. It
 * also enables, disables and trashes files, applies updates, and copies mods over from a client
 * instance. Every call that writes to the folder calls requireStopped first, and install and
 * applyUpdate call it again just before writing. [target] turns a server id into a
 * ModServerTarget, which supplies the loader, instance and Minecraft version. File work goes
 * through [content], keyed by server id.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.CurseForgeSource
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.content.ModrinthSource
import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.content.asCatalog
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.modtools.check.JarMismatchException
import com.allavel.launcher.features.modtools.check.PreLaunchRules
import com.allavel.launcher.features.modtools.check.VerifiedInstall
import com.allavel.launcher.features.serverpacks.JarMetadata as ServerPackJarMetadata
import com.allavel.launcher.features.serverpacks.ModSide
import com.allavel.launcher.features.serverpacks.ServerPackPlan
import com.allavel.launcher.features.serverpacks.ServerSideLookup
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Add-ons for a server's `mods/` folder.
 */
class ServerMods(
    private val server: (String) -> LocalServer?,
    private val isRunning: (String) -> Boolean,
    val content: InstanceContent,
    private val modrinth: ModrinthClient,
    private val curseForgeSearch: (suspend (CfSearchQuery) -> List<CfMod>)?,
    private val sides: ServerSideLookup,
    private val trash: Trash,
    private val instanceDir: (String) -> Path,
    /** Produces the plan from an instance's game directory. */
    private val planMods: suspend (Path) -> ServerPackPlan,
) {
    /**
     * True only when a CurseForge search function was supplied; without one, CURSEFORGE searches
     * return an empty list instead of failing.
     */
    val curseForgeAvailable: Boolean get() = curseForgeSearch != null

    /** The binding, or a plain-language reason there is none to work with. */
    fun target(serverId: String): ModServerTarget {
        // Fails in two ways: no server exists for the id, or ModServerTarget.of returns null, and
        // the message then names the server's software.
        val found = server(serverId) ?: throw UserFacingException(UiText.of(ServerModsStrings.serverMissing))
        return ModServerTarget.of(found)
            ?: throw UserFacingException(UiText.of(ServerModsStrings.notModded, found.softwareName))
    }

    /** Nothing here touches `mods/` while the server is running. */
    fun requireStopped(serverId: String) {
        // The check is only a snapshot of the state at this moment, which is why writers repeat it
        // right before touching files.
        if (isRunning(serverId)) throw ServerRunningException()
    }

    suspend fun search(serverId: String, query: String, provider: ContentProvider, offset: Int = 0): List<ServerModHit> {
        val target = target(serverId)
        return when (provider) {
            ContentProvider.MODRINTH -> {
                // A blank query is sorted by downloads so browsing shows popular mods first; any
                // other query is sorted by relevance and sent trimmed.
                val sort = if (query.isBlank()) "downloads" else "relevance"
                modrinth.search(query.trim(), ServerModSearch.modrinthFacets(target), sort, offset).hits.mapNotNull { hit ->
                    val side = ServerModSearch.modrinthSide(hit.serverSide) ?: return@mapNotNull null
                    ServerModHit(
                        provider = ContentProvider.MODRINTH, projectId = hit.projectId, title = hit.title,
                        description = hit.description, author = hit.author, downloads = hit.downloads,
                        iconUrl = hit.iconUrl, side = side,
                    )
                }
            }
            ContentProvider.CURSEFORGE -> {
                // A missing CurseForge search gives an empty result rather than an error.
                val search = curseForgeSearch ?: return emptyList()
                val target2 = CfSearchQuery(
                    text = query, cls = CfClass.MODS,
                    gameVersion = target.server.minecraftVersion,
                    loader = CurseForgeCompat.loaderOf(target.loader),
                    sort = CfSort.POPULARITY,
                    index = offset / CfSearchQuery.PAGE_SIZE,
                )
                search(target2).mapNotNull { mod ->
                    val side = ServerModSearch.curseForgeSide(mod, target.server.minecraftVersion) ?: return@mapNotNull null
                    ServerModHit(
                        provider = ContentProvider.CURSEFORGE, projectId = mod.id.toString(), title = mod.name,
                        description = mod.summary, author = mod.authors.firstOrNull()?.name,
                        downloads = mod.downloadCount, iconUrl = mod.iconUrl, side = side,
                    )
                }
            }
        }
    }

    /**
     * Identifies the server's mods by digest and looks up their sides; falls back to a plain scan when
     * identification fails, and to no sides when the lookup fails.
     */
    suspend fun installed(serverId: String): List<InstalledServerMod> {
        // If identification throws, a plain scan is used instead; cancellation is rethrown so
        // runCatching does not swallow coroutine cancellation.
        val identified = runCatching { content.identify(serverId) }.getOrElse {
            if (it is CancellationException) throw it
            withContext(Dispatchers.IO) { content.scan(serverId) }
        }
        // Files without a SHA-1 are left out of the result entirely, not just left without sides.
        val mods = identified.ofKind(ContentKind.MODS).filter { it.sha1 != null }
        val digests = mods.mapNotNull { it.sha1 }.toSet()
        // A failed side lookup yields an empty map, so mods are still listed, just without side
        // information.
        val sides = try {
            this.sides.serverSides(digests)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyMap()
        }
        return withContext(Dispatchers.IO) { InstalledModsCollector(mods, sides)() }
    }

    private fun modFile(serverId: String, fileName: String): ContentFile {
        // Rejects anything that is not a plain file name with IllegalArgumentException before the
        // folder is touched.
        require(SafePaths.isSafeFileName(fileName)) { "Bad mod file name" }
        // Rescans the mods folder on each call so the lookup matches what is on disk; the match is
        // by exact file name.
        return content.scan(serverId, kinds = listOf(ContentKind.MODS))
            .ofKind(ContentKind.MODS).find { it.fileName == fileName }
            ?: throw UserFacingException(UiText.of(ServerModsStrings.missing, fileName))
    }

    /** Resolves the project and installs it together with its planned dependencies. */
    suspend fun install(serverId: String, provider: ContentProvider, projectId: String, onProgress: (DownloadProgress) -> Unit = {}): List<Path> {
        // The one-step install uses the preview defaults: no optional dependencies and no
        // reinstall.
        val (root, plan) = preview(serverId, provider, projectId)
        return install(serverId, root, plan, onProgress = onProgress)
    }

    /**
     * The resolved install, shown to the user before anything is downloaded.
     */
    suspend fun preview(serverId: String, provider: ContentProvider, projectId: String, optional: Set<String> = emptySet(), reinstall: Boolean = false): Pair<Candidate, InstallPlan> {
        val target = target(serverId)
        val root = content.resolveRoot(provider, target.instance, ProjectType.MOD, projectId, null)
        when (provider) {
            // Modrinth projects marked "unsupported" on the server side are refused; if the
            // project lookup returns null, the check passes.
            ContentProvider.MODRINTH -> if (modrinth.projectOrNull(root.projectId)?.serverSide == "unsupported") {
                throw ClientOnlyModException(root.projectTitle)
            }
            // For CurseForge the side is derived from the file's game versions; null means
            // client-only.
            ContentProvider.CURSEFORGE -> if (ServerModSearch.curseForgeSide(root.gameVersions) == null) {
                throw ClientOnlyModException(root.projectTitle)
            }
        }
        // The plan always targets the MODS folder; the optional project ids and the reinstall flag
        // are passed through unchanged.
        val plan = content.plan(target.instance, ProjectType.MOD, root, InstallTarget.Folder(ContentKind.MODS), optionalProjectIds = optional, reinstallExisting = reinstall)
        return root to plan
    }

    suspend fun install(serverId: String, root: Candidate, plan: InstallPlan, allowMissing: Boolean = false, onProgress: (DownloadProgress) -> Unit = {}): List<Path> {
        requireStopped(serverId)
        val target = target(serverId)
        // With allowMissing set, an incomplete plan is accepted; otherwise requireComplete decides
        // whether to stop here.
        content.requireComplete(plan, target.instance, allowMissing)
        // The server may have been started since the check above.
        requireStopped(serverId)
        // Each downloaded file goes through [verify]; an empty expected-id set skips the mod-id
        // check for fresh installs.
        return content.installPlanned(target.instance, plan, onProgress) { item, file ->
            verify(item, file, target, root, emptySet())
        }.written
    }

    /**
     * Throws when the jar has no entries that load on the server's loader and version; the
     * client-only and mod-id checks apply only to the root item.
     */
    private fun verify(item: PlanItem, file: Path, target: ModServerTarget, root: Candidate, expectedIds: Set<String>) {
        val title = item.candidate.projectTitle
        val meta = ModMetadataReader.read(file)
        if (PreLaunchRules.loadedEntries(meta, target.loader, target.server.minecraftVersion).isEmpty()) {
            throw JarMismatchException(UiText.of(ServerModsStrings.notForLoader, title, target.loader.displayName))
        }
        // The root is matched by both project and version id, so dependencies are never rejected
        // as client-only.
        val isRoot = item.candidate.projectId == root.projectId && item.candidate.versionId == root.versionId
        if (isRoot && ServerPackJarMetadata.read(file).clientOnly) {
            throw ClientOnlyModException(title)
        }
        // Only [applyUpdate] passes expected ids; [install] passes none, so this check runs only
        // for updates.
        if (isRoot && expectedIds.isNotEmpty()) {
            VerifiedInstall.check(file, target.instance, expectedIds, title)
        }
    }

    suspend fun setEnabled(serverId: String, fileName: String, enabled: Boolean): Path = withContext(Dispatchers.IO) {
        requireStopped(serverId)
        // Returns the file's path after renaming, as given back by content.setEnabled.
        content.setEnabled(serverId, modFile(serverId, fileName), enabled)
    }

    /** Moves the file to [Trash] rather than deleting it. */
    suspend fun remove(serverId: String, fileName: String): Path = withContext(Dispatchers.IO) {
        requireStopped(serverId)
        val file = modFile(serverId, fileName)
        // The trash entry name is prefixed with the server id so files from different servers can
        // be told apart.
        val moved = trash.move(file.path, TRASH_CATEGORY, "$serverId-${file.baseName}")
        // Rescans after the move so the cached listing no longer shows the removed file; the scan
        // result itself is discarded.
        content.scan(serverId, kinds = listOf(ContentKind.MODS))
        moved
    }

    suspend fun checkUpdates(serverId: String): ServerModUpdates {
        val target = target(serverId)
        // Only MODS-kind updates are kept; failures are passed on unfiltered so the caller can
        // report them.
        val (updates, failures) = content.checkUpdatesTolerant(target.instance)
        return ServerModUpdates(updates.filter { it.file.kind == ContentKind.MODS }, failures)
    }

    suspend fun changelogs(serverId: String, update: ContentUpdate): List<VersionChangelog> =
        content.changelogs(target(serverId).instance, update)

    /**
     * Plans the update and applies it, checking each downloaded file with [verify].
     */
    suspend fun applyUpdate(serverId: String, update: ContentUpdate, onProgress: (DownloadProgress) -> Unit = {}): List<Path> {
        requireStopped(serverId)
        val target = target(serverId)
        // Expected mod ids are read on the IO dispatcher before planning and are later checked
        // against the downloaded root jar.
        val expected = withContext(Dispatchers.IO) { ExpectedModIds(update, target)() }
        val plan = content.planUpdates(target.instance, listOf(update))
        // Planning can take time on the network, so the stopped check is repeated before any file
        // is written.
        requireStopped(serverId)
        // update.latest acts as the root, so the client-only and id checks apply to the updated
        // mod itself.
        return content.applyVerified(plan, onProgress) { item, file ->
            verify(item, file, target, update.latest, expected)
        }
    }

    /**
     * Copies the instance's mods that are not client-only into the server's `mods/` folder, skipping
     * those already present by file name or mod id.
     */
    suspend fun syncFromInstance(serverId: String, instance: Instance): SyncResult {
        requireStopped(serverId)
        val target = target(serverId)
        // The server loader's compatible ids must include the instance loader's id, and the
        // Minecraft versions must be exactly equal.
        if (!(target.loader.compatibleIds.contains(instance.loader.id) &&
            instance.minecraftVersion == target.server.minecraftVersion)) {
            throw UserFacingException(
                UiText.of(
                    ServerModsStrings.syncMismatch, instance.name,
                    "${instance.loader.displayName} ${instance.minecraftVersion}",
                    "${target.loader.displayName} ${target.server.minecraftVersion}",
                ),
            )
        }
        val gameDir = instanceDir(instance.id)
        val plan = planMods(gameDir)
        return withContext(Dispatchers.IO) {
            val mods = Files.createDirectories(content.folder(serverId, ContentKind.MODS))
            // Only regular files count as present; directories and symbolic links are ignored.
            val present = Files.list(mods).use { it.toList() }.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
            // The `.disabled` suffix is stripped, so `foo.jar.disabled` counts as `foo.jar` being
            // present.
            val presentNames = present.map { it.name.removeSuffix(".disabled") }.toSet()
            // Mod ids are read from every present jar, so a source whose ids overlap any of them
            // is skipped even under a different file name.
            val presentIds = present.flatMap { ServerPackJarMetadata.read(it).ids }.toSet()
            val copied = mutableListOf<String>()
            val skippedClient = mutableListOf<String>()
            val alreadyThere = mutableListOf<String>()
            for (mod in plan.mods) {
                // The file name is the text after the first '/', e.g. `mods/foo.jar` becomes
                // `foo.jar`; a path without '/' is used whole.
                val name = mod.path.substringAfter('/')
                val source = gameDir.resolve(mod.path)
                // Unsafe names and missing or non-regular sources are skipped silently and appear
                // in none of the result lists.
                if (!SafePaths.isSafeFileName(name) || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) continue
                if (mod.side == ModSide.CLIENT_ONLY) { skippedClient += name; continue }
                val metadata = ServerPackJarMetadata.read(source)
                if (name !in presentNames && metadata.ids.none { it in presentIds }) {
                    // Copy to a hidden part file first so the server never sees a half-written jar.
                    val tmp = mods.resolve(".$name.part")
                    Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING)
                    val destination = mods.resolve(name)
                    // The move stays within one directory; ATOMIC_MOVE throws if the file system
                    // cannot rename atomically, leaving the part file behind.
                    Files.move(tmp, destination, StandardCopyOption.ATOMIC_MOVE)
                    copied += name
                } else alreadyThere += name
            }
            // Rescans so the content listing includes the newly copied jars before the result is
            // returned.
            content.scan(serverId, kinds = listOf(ContentKind.MODS))
            SyncResult(copied, skippedClient, alreadyThere)
        }
    }

    companion object {
        /**
         * Trash category shared by every file [remove] moves.
         */
        const val TRASH_CATEGORY = "server-mods"

        /**
         * Builds the instance through services.feature keyed by this class. The content store is
         * rooted at local server directories with its own `server-content` cache and staging
         * folders, and the running check reads whether the runner's runtime state is active.
         */
        fun of(services: AppServices): ServerMods = services.feature(ServerMods::class) {
            val runner = services.hosting.local
            ServerMods(
                server = LocalServerLookup(runner),
                isRunning = { runner.runtime(it).state.value.isActive },
                content = InstanceContent(
                    root = LocalServerDirLookup(runner),
                    cacheDir = services.paths.cache.resolve("server-content"),
                    stagingDir = services.paths.tmp.resolve("server-content"),
                    downloader = services.downloader, trash = services.trash, scope = services.scope,
                    tasks = services.tasks,
                    sources = listOf(ModrinthSource(services.modrinth), CurseForgeSource(services.curseforgeApi.asCatalog())),
                ),
                modrinth = services.modrinth,
                curseForgeSearch = CurseForgeSearch(services)::invoke,
                sides = ServerSideLookup.modrinth(services.modrinth),
                trash = services.trash,
                instanceDir = GameDirLookup(services.instances),
                planMods = ServerPackPlanner(services)::invoke,
            )
        }
    }
}
