package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.KnownFile
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.FileDigests
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.modpacks.install.PackPaths
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Turns a local game directory into a shared-instance manifest draft plus the
 * blob contents to upload, and applies a sync plan back onto a game directory.
 * Files are hashed from disk rather than taken from any bookkeeping.
 *
 * Each file is either referenced at an allowed source URL or shipped as
 * opaque bytes.
 */
class SharedFiles(
    internal val downloader: Downloader,
    internal val trash: Trash,
    internal val scratch: Path,
    /**
     * Which source URLs may be referenced rather than shipped.
     */
    val urlAllowed: (String) -> Boolean = SharedRules::isAllowedUrl,
) {
    internal val log: Logger = LoggerFactory.getLogger(SharedFiles::class.java)

    private val digests = FileDigests()

    /**
     * Every optional folder the instance actually has (lowercase, sorted).
     * Only the top-level directories are looked at, no files are walked.
     */
    fun optionalFolders(gameDir: Path): List<String> {
        if (!Files.isDirectory(gameDir)) return emptyList()
        // The directory stream is closed by use before filtering.
        return Files.list(gameDir).use { s -> s.toList() }
            .filter { Files.isDirectory(it) && SharedRules.isOptionalFolder(it.name) }
            .map { it.name.lowercase() }
            .sorted()
    }

    /**
     * The files to share for [categories], as `(shared-relative path, absolute
     * path)` — the selected top-level categories plus the chosen [folders] (each
     * validated against [SharedRules.isOptionalFolder]). Secrets are excluded here.
     * This is [listing] reduced to its files.
     */
    fun list(
        gameDir: Path,
        categories: Collection<String>,
        folders: Collection<String> = emptyList(),
    ): List<Pair<String, Path>> = listing(gameDir, categories, folders).files

    /**
     * Which files would be shared, and which are kept back as secrets —
     * selection only, nothing is hashed here. Folders are validated against
     * [SharedRules.isOptionalFolder].
     */
    fun listing(
        gameDir: Path,
        categories: Collection<String>,
        folders: Collection<String> = emptyList(),
    ): Listing {
        val out = ArrayList<Pair<String, Path>>()
        val secrets = ArrayList<String>()
        fun dir(name: String) {
            val d = gameDir.resolve(name)
            if (!Files.isDirectory(d)) return
            for (rel in FileTrees.listFiles(d)) {
                val p = "$name/$rel"
                // In-progress downloads and paths with no category under the chosen folders are
                // never listed, not even as secrets.
                if (p.endsWith(".part") || SharedRules.categoryOf(p, folders) == null) continue
                if (SharedRules.isSecretPath(p)) {
                    secrets += p
                } else {
                    out += p to d.resolve(rel)
                }
            }
        }
        // Folder names that fail the check are dropped before any path is resolved. Valid ones are
        // lowercased first.
        folders.filter { SharedRules.isOptionalFolder(it) }.forEach { dir(it.lowercase()) }
        if ("mods" in categories) dir("mods")
        if ("resourcepacks" in categories) dir("resourcepacks")
        if ("shaderpacks" in categories) dir("shaderpacks")
        if ("config" in categories) {
            dir("config")
            dir("defaultconfigs")
        }
        if ("options" in categories) gameDir.resolve("options.txt").takeIf { Files.isRegularFile(it) }?.let { out += "options.txt" to it }
        if ("servers" in categories) gameDir.resolve("servers.dat").takeIf { Files.isRegularFile(it) }?.let { out += "servers.dat" to it }
        if ("other" in categories && Files.isDirectory(gameDir)) {
            // A directory is classified by asking for the category of a synthetic child path under
            // it. These names keep their on-disk case, unlike the chosen folders.
            Files.list(gameDir).use { s -> s.toList() }
                .filter { Files.isDirectory(it) && SharedRules.categoryOf(it.name + "/x") == "other" }
                .sortedBy { it.name }
                .forEach { dir(it.name) }
        }
        // First entry per path key wins, and optional folders are walked before the category
        // directories, so a file reached both ways keeps its folder entry. Secrets are
        // deduplicated and sorted on their own.
        return Listing(out.distinctBy { PackPaths.key(it.first) }, secrets.distinct().sorted())
    }

    /** The selection split into shared files and kept-back secrets — see [listing]. */
    data class Listing(
        val files: List<Pair<String, Path>>,
        val secrets: List<String>,
    )

    /**
     * Hashes the instance and builds the manifest draft plus the blob bodies
     * keyed by their sha256.
     *
     * [categories] is `mods` / `resourcepacks` / `shaderpacks` / `config` /
     * `options` / `servers` / `other`; [folders] adds the optional folders the
     * user picked.
     */
    suspend fun build(
        instanceId: String,
        gameDir: Path,
        minecraft: String,
        loader: String,
        loaderVersion: String?,
        categories: List<String>,
        remote: RemoteSources,
        folders: List<String> = emptyList(),
    ): BuiltManifest {
        val listing = withContext(Dispatchers.IO) { listing(gameDir, categories, folders) }
        /**
         * The file count is checked before anything is hashed or written to scratch.
         */
        if (listing.files.size > 5000) {
            throw UserFacingException(UiText.of(SharedInstancesStrings.tooManyFiles, 5000))
        }

        // options.txt is hashed as the sanitized copy it is shared as, written
        // to the scratch directory.
        val local =
            withContext(Dispatchers.IO) {
                // The scratch directory must exist before the sanitized options copy is written
                // into it.
                Files.createDirectories(scratch)
                listing.files.map { (path, file) ->
                    if (path == "options.txt") {
                        // One scratch file per instance id, overwritten on every build of that
                        // instance.
                        val sanitized = scratch.resolve("options-$instanceId.txt")
                        Files.writeString(sanitized, SharedRules.optionsForShare(Files.readString(file)))
                        // The digests come back in the order requested: SHA-1, SHA-256, then
                        // SHA-512.
                        val d = Hashing.hashFile(sanitized, listOf("SHA-1", "SHA-256", "SHA-512"))
                        LocalFile(path, sanitized, Files.size(sanitized), d[0], d[1], d[2])
                    } else {
                        // The sha256 is required because it keys the blob map, so the digest
                        // variant that computes it is used.
                        val d = digests.withSha256(file)
                        LocalFile(path, file, Files.size(file), d.sha1, d.sha256!!, d.sha512)
                    }
                }
            }

        // Only mods, resource packs and shader packs are looked up at the
        // remote sources.
        val found =
            remote.find(
                instanceId,
                local.filter { SharedRules.categoryOf(it.path) in setOf("mods", "resourcepacks", "shaderpacks") },
            )

        val shared = ArrayList<SharedFile>()
        // Opaque bytes by sha256 for the caller to upload as blobs.
        val blobs = LinkedHashMap<String, Path>()
        // Kept back despite being selected: secrets, files the source skipped,
        // and files too large to ship.
        val notShared = listing.secrets.toMutableList()
        for (f in local) {
            // Remote hits are keyed by sha1. A hit whose URL is not allowed is not referenced; it
            // falls through to the skipped, size and blob checks below.
            val hit = found.found[f.sha1]
            if (hit != null && urlAllowed(hit.url)) {
                // The title is cut to 200 characters before control characters are removed, so the
                // result can be shorter than 200.
                val title = hit.title?.take(200)?.filterNot(Char::isISOControl)
                shared += SharedFile(f.path, f.size, f.sha1, f.sha512, url = hit.url, project = hit.project, title = title)
            } else if (f.sha1 in found.skipped) {
                // The remote source reported this file as not to be shared.
                notShared += f.path
            } else if (f.size > 52_428_800L) {
                // Too large to ship as a blob.
                notShared += f.path
            } else {
                shared +=
                    SharedFile(
                        path = f.path,
                        size = f.size,
                        sha1 = f.sha1,
                        sha512 = f.sha512,
                        sha256 = f.sha256,
                    )
                // Identical content under several paths maps to a single blob upload.
                blobs[f.sha256] = f.file
            }
        }

        /**
         * Duplicate content is counted once. For example, two identical 30 MiB files add 30 MiB,
         * not 60. Each blob is at most 50 MiB, but together they may still exceed the same limit,
         * which aborts the whole build.
         */
        val bytes = shared.filter { it.isBlob }.distinctBy { it.sha256 }.sumOf { it.size }
        // The total size of the distinct blobs is checked before anything uploads.
        if (bytes > 52_428_800L) throw SharedTooLargeException(bytes)

        // The draft records which optional folders were actually used, by the
        // top-level folder in the path.
        val usedFolders =
            folders
                .map { it.lowercase() }
                .filter { f -> SharedRules.isOptionalFolder(f) && shared.any { it.path.substringBefore('/').lowercase() == f } }
                .distinct()
                .sorted()
        val manifest =
            SharedManifest(
                format = 1,
                minecraft = minecraft,
                loader = loader,
                loaderVersion = if (loader != "vanilla") loaderVersion else null,
                categories = categories.distinct(),
                files = shared.sortedBy { it.path },
                folders = usedFolders,
            )
        return BuiltManifest(manifest, blobs, notShared.sorted())
    }

    /**
     * The sha1 this file is shared as: for `options.txt` the hash of its
     * sanitized copy, otherwise the file's own digest.
     */
    fun sharedSha1(
        path: String,
        file: Path,
    ): String =
        if (path == "options.txt") {
            // This must equal the hash build records for the sanitized copy. writeString there and
            // toByteArray here both encode UTF-8, so the same text gives the same SHA-1.
            Hashing.hash(SharedRules.optionsForShare(Files.readString(file)).toByteArray(), "SHA-1")
        } else {
            digests.of(file).sha1
        }

    /**
     * The compare input: the shareable files currently on disk, with their
     * digests. The directories come from the [manifests] being compared,
     * together with every optional folder those manifests carry.
     */
    fun scan(
        gameDir: Path,
        vararg manifests: SharedManifest?,
    ): List<SharedRules.DiskFile> {
        val present = manifests.filterNotNull()
        // Null manifests are ignored. With none present only the root files are scanned.
        val dirs = present.flatMap { SharedRules.managedDirs(it) }.toSet()
        val folders = present.flatMap { it.folders }.toSet()
        val out = ArrayList<SharedRules.DiskFile>()
        for (dir in dirs) {
            val d = gameDir.resolve(dir)
            if (!Files.isDirectory(d)) continue
            for (rel in FileTrees.listFiles(d)) {
                val path = "$dir/$rel"
                val f = d.resolve(rel)
                // Files that could not be shared are not tracked.
                if (!SharedRules.isShareablePath(path, folders) || path.endsWith(".part")) continue
                out += SharedRules.DiskFile(path, digests.of(f).sha1, Files.size(f))
            }
        }
        // Root files are only tracked when they are regular files.
        for (root in listOf("options.txt", "servers.dat")) {
            val f = gameDir.resolve(root)
            if (Files.isRegularFile(f)) {
                out += SharedRules.DiskFile(root, digests.of(f).sha1, Files.size(f))
            }
        }
        return out
    }

    /**
     * Applies [plan] to [gameDir] on the IO dispatcher, fetching blobs through
     * [downloadBlob] and reporting through [onProgress]. Returns the known
     * files of what was written.
     */
    suspend fun apply(
        gameDir: Path,
        plan: SharedRules.SyncPlan,
        label: String,
        downloadBlob: suspend (SharedFile, Path) -> Unit,
        onProgress: (Float) -> Unit = { },
        folders: Collection<String> = emptyList(),
    ): List<KnownFile> =
        withContext(Dispatchers.IO) {
            applySharedSync(plan, folders, gameDir, label, onProgress, downloadBlob)
        }

    companion object {
        /** How many blocks [forEachParallel] runs at once. */
        private const val BLOB_CONCURRENCY = 6

        /** The [Trash] category used for shared instances. */
        const val TRASH_CATEGORY: String = "shared-instances"

        /**
         * Runs [block] for every item with at most [BLOB_CONCURRENCY] running
         * at once. Structured: one failure cancels the rest and the exception
         * surfaces in the caller.
         */
        suspend fun <T> forEachParallel(
            items: Collection<T>,
            block: suspend (T) -> Unit,
        ) {
            // Empty input returns without opening a scope.
            if (items.isEmpty()) return
            // The semaphore is created per call, so the concurrency limit applies within one call,
            // not across calls.
            val gate = Semaphore(BLOB_CONCURRENCY)
            coroutineScope {
                for (item in items) {
                    // Every item gets a coroutine immediately. The permit only limits how many run
                    // their block at the same time.
                    launch {
                        gate.withPermit { block(item) }
                    }
                }
            }
        }

        /**
         * This file as a [KnownFile] when its URL is a Modrinth or CurseForge
         * reference, else null.
         */
        fun knownFile(f: SharedFile): KnownFile? {
            val url = f.url ?: return null
            SharedRules.modrinthIds(url)?.let { (project, version) ->
                return KnownFile(
                    sha1 = f.sha1,
                    provider = ContentProvider.MODRINTH,
                    ref =
                        ProviderRef(
                            projectId = project,
                            versionId = version,
                            fileName = f.path.substringAfterLast('/'),
                            title = f.title.orEmpty(),
                        ),
                    sha512 = f.sha512,
                )
            }
            val file = SharedRules.curseForgeFileId(url) ?: return null
            // A CurseForge file id alone is not enough. Without a project tagged with the
            // CURSEFORGE: prefix the result is null. Modrinth URLs are tried first.
            val project = f.project?.takeIf { it.startsWith("CURSEFORGE:") }?.substringAfter(':') ?: return null
            return KnownFile(
                sha1 = f.sha1,
                provider = ContentProvider.CURSEFORGE,
                ref =
                    ProviderRef(
                        projectId = project,
                        versionId = file.toString(),
                        fileName = f.path.substringAfterLast('/'),
                        title = f.title.orEmpty(),
                    ),
                sha512 = f.sha512,
            )
        }
    }
}
