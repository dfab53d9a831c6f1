/*
 * Connects the CurseForge API client to the launcher's generic content-source contract.
 * `asCatalog` wraps the API as a `CfCatalog`, and `CurseForgeSource` uses that catalog to identify
 * local files, list candidates, check updates, gather changelogs and build download requests.
 * Local files are identified by fingerprint in one batch call, and the matching mods are then
 * fetched for titles and links. Project metadata passes through a shared mod cache, bounded in
 * size and time, that `mod` and `mods` read and fill under a lock. A 404 from the API becomes null
 * or an empty result through `notFoundAsNull`, while other errors propagate.
 */
package com.allavel.launcher.content

import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfHash
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.curseforge.CurseForgeException
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.instances.Instance
import java.nio.file.Path
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope


/** Adapts the CurseForge client to the generic content contract. */
fun CurseForgeApi.asCatalog(): CfCatalog = object : CfCatalog {
    override suspend fun mod(id: Int) = this@asCatalog.mod(id)
    override suspend fun mods(ids: Collection<Int>) = this@asCatalog.mods(ids)
    override suspend fun file(modId: Int, fileId: Int) = this@asCatalog.file(modId, fileId)
    override suspend fun files(
        modId: Int,
        gameVersion: String?,
        instance: Instance,
        type: ProjectType,
    ) = this@asCatalog.files(
        modId,
        gameVersion,
        // The loader is only meaningful for mods; other content must not be
        // restricted by it.
        if (type == ProjectType.MOD) CurseForgeCompat.loaderOf(instance.loader) else null,
    ).data

    override suspend fun filesByIds(ids: Collection<Int>) = this@asCatalog.filesByIds(ids)
    // The list reply is turned into a map keyed by each file's fingerprint, so a file's
    // fingerprint in the request must equal `fileFingerprint` to be found later; if two entries
    // share a fingerprint, the last one wins.
    override suspend fun fingerprints(fingerprints: Collection<Long>) =
        this@asCatalog.fingerprints(fingerprints).associate { it.file.fileFingerprint to it.file }
    override suspend fun changelog(modId: Int, fileId: Int) = this@asCatalog.changelog(modId, fileId)
    // Only the mod id and a page size of 50 are passed, so the list is not filtered by game
    // version or loader the way `files` is.
    override suspend fun recentFiles(modId: Int) =
        this@asCatalog.files(modId, pageSize = 50).data
}


class CurseForgeSource(
    private val catalog: CfCatalog,
) : ContentSource {
    override val provider: ContentProvider = ContentProvider.CURSEFORGE
    override val precedence: Int = 1
    override val identifiesByFingerprint: Boolean = true

    // Small bounded cache of recently fetched mods, keyed by mod id.
    private val modCache = object : LinkedHashMap<Int, Pair<Long, CfMod>>() {
        // The map uses insertion order, so after each put the entry inserted earliest is dropped
        // once the map holds more than 256 mods.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Pair<Long, CfMod>>?): Boolean =
            size > MOD_CACHE_SIZE
    }

    override suspend fun identify(files: List<ContentFile>): Map<String, ProviderRef> {
        // Only files with both a SHA-1 and a fingerprint take part, and the SHA-1 is the key of
        // the result; two files with the same SHA-1 collapse into one entry.
        val sha1ToFp = files.mapNotNull { f ->
            val sha1 = f.sha1 ?: return@mapNotNull null
            val fp = f.fingerprint ?: return@mapNotNull null
            sha1 to fp
        }.toMap()
        if (sha1ToFp.isEmpty()) return emptyMap()
        val byFingerprint = catalog.fingerprints(sha1ToFp.values)
        if (byFingerprint.isEmpty()) return emptyMap()
        // Mods are loaded only to fill names, slugs and icons; a file whose mod is absent from the
        // reply still gets a ref with an empty name.
        val mods = mods(byFingerprint.values.map { it.modId })
        return sha1ToFp.mapNotNull { (sha1, fp) ->
            val cfFile = byFingerprint[fp] ?: return@mapNotNull null
            sha1 to refOf(cfFile, mods[cfFile.modId])
        }.toMap()
    }

    override suspend fun findProject(idOrSlug: String): SourceProject? {
        // Only numeric ids resolve here, so a slug such as "jei" returns null.
        val id = idOrSlug.toIntOrNull() ?: return null
        val mod = notFoundAsNull { mod(id) } ?: return null
        return SourceProject(id = mod.id.toString(), title = mod.name)
    }

    override suspend fun candidate(versionId: String, projectId: String?): Candidate? {
        // Both ids must be numeric; `mod(id)` is not wrapped in `notFoundAsNull`, so a missing mod
        // throws even though a missing file returns null.
        val id = projectId?.toIntOrNull() ?: return null
        val fileId = versionId.toIntOrNull() ?: return null
        val file = notFoundAsNull { catalog.file(id, fileId) } ?: return null
        return candidateOf(mod(id), file)
    }

    override suspend fun candidates(
        projectId: String,
        instance: Instance,
        type: ProjectType,
    ): List<Candidate> {
        val id = projectId.toIntOrNull() ?: return emptyList()
        val mod = notFoundAsNull { mod(id) } ?: return emptyList()
        // Fast path: the mod's file index names the best file for this instance;
        // reuse it from latestFiles, or fetch that single file.
        val indexed = CurseForgeCompat.bestIndex(mod, instance, type)
            ?.let { index -> mod.latestFiles.find { it.id == index.fileId } ?: runCatching { catalog.file(mod.id, index.fileId) }.getOrNull() }
            ?.takeIf { CurseForgeCompat.isCompatible(it, instance, type) }
        if (indexed != null) return listOf(candidateOf(mod, indexed))
        // Fallback: list the compatible files, newest first.
        val versions = catalog.files(
            modId = mod.id,
            gameVersion = instance.minecraftVersion,
            instance = instance,
            type = type,
        )
            .filter { CurseForgeCompat.isCompatible(it, instance, type) && !it.isServerPack }
            .sortedByDescending { it.fileDate }
        return versions.map { candidateOf(mod, it) }
    }

    /**
     * Only the ids and game versions are carried into the file used for the check, and a
     * non-numeric id throws `NumberFormatException`.
     */
    override fun isCompatible(candidate: Candidate, instance: Instance, type: ProjectType): Boolean =
        CurseForgeCompat.isCompatible(
            CfFile(
                id = candidate.versionId.toInt(),
                modId = candidate.projectId.toInt(),
                gameVersions = candidate.gameVersions,
            ),
            instance,
            type,
        )

    /**
     * Any failure yields an empty map rather than an error, and mods with blank names are left
     * out.
     */
    override suspend fun projectTitles(projectIds: Collection<String>): Map<String, String> =
        runCatching { mods(projectIds.mapNotNull { it.toIntOrNull() }).values }
            .getOrElse { emptyList() }
            .filter { it.name.isNotBlank() }
            .associate { it.id.toString() to it.name }

    override suspend fun updates(instance: Instance, files: List<ContentFile>): List<ContentUpdate> {
        val identified = files.mapNotNull { file ->
            val ref = file.curseforge ?: return@mapNotNull null
            val modId = ref.projectId.toIntOrNull() ?: return@mapNotNull null
            // An unparseable installed file id becomes 0, so any indexed file for that mod counts
            // as newer.
            Triple(file, modId, ref.versionId.toIntOrNull() ?: 0)
        }
        if (identified.isEmpty()) return emptyList()
        // Bypass the cache so the file index reflects the latest uploads.
        val mods = mods(identified.map { it.second }, fresh = true)
        val wanted = identified.mapNotNull { (file, modId, installedFileId) ->
            val mod = mods[modId] ?: return@mapNotNull null
            val index = CurseForgeCompat.bestIndex(mod, instance, file.kind.type)
                ?: return@mapNotNull null
            // Newer means a larger file id; for example, installed 4100 with an index of 4200 is
            // kept, while an index of 4100 or below is skipped.
            if (index.fileId <= installedFileId) return@mapNotNull null
            Triple(file, mod, index.fileId)
        }
        if (wanted.isEmpty()) return emptyList()
        // One batch call resolves all newer files.
        val cfFiles = catalog.filesByIds(wanted.map { it.third }).associateBy { it.id }
        // Files missing from the batch reply, or that fail the full compatibility check, produce
        // no update.
        return wanted.mapNotNull { (file, mod, fileId) ->
            val latest = cfFiles[fileId] ?: return@mapNotNull null
            if (!CurseForgeCompat.isCompatible(latest, instance, file.kind.type))
                return@mapNotNull null
            ContentUpdate(file, candidateOf(mod, latest))
        }
    }

    override suspend fun changelogs(instance: Instance, update: ContentUpdate): List<VersionChangelog> {
        val modId = update.latest.projectId.toIntOrNull() ?: return emptyList()
        // The installed version id is null when the file has no CurseForge ref; it is passed on to
        // `Changelogs.between` as the lower bound.
        val fromId = update.file.ref(provider)?.versionId
        val files = catalog.files(
            modId = modId,
            gameVersion = instance.minecraftVersion,
            instance = instance,
            type = update.file.kind.type,
        ).sortedByDescending { it.fileDate }
        // The file list given to `Changelogs.between` is newest first, and each file is matched by
        // its numeric id as a string.
        val range = Changelogs.between(files, { it.id.toString() }, fromId, update.latest.versionId)
            .ifEmpty {
                // No file in range: fall back to the target version alone.
                listOf(
                    CfFile(
                        id = update.latest.versionId.toInt(),
                        modId = modId,
                        displayName = update.latest.versionNumber,
                    ),
                )
            }
        // One request per file runs concurrently inside `coroutineScope`, and the results keep the
        // order of `range`; a 404 yields a null text, but any other failure cancels the rest.
        return coroutineScope {
            range.map { file ->
                async {
                    VersionChangelog(
                        versionId = file.id.toString(),
                        versionNumber = file.displayName,
                        text = notFoundAsNull { catalog.changelog(modId, file.id) }?.takeIf { it.isNotBlank() },
                        format = ChangelogFormat.HTML,
                    )
                }
            }.awaitAll()
        }
    }

    override suspend fun versionChoices(
        projectId: String,
        instance: Instance,
        type: ProjectType,
        all: Boolean,
    ): List<VersionChoice> {
        val modId = projectId.toIntOrNull() ?: return emptyList()
        val mod = notFoundAsNull { mod(modId) } ?: return emptyList()
        val compatible = catalog.files(modId, instance.minecraftVersion, instance, type)
            .filter { !it.isServerPack && CurseForgeCompat.isCompatible(it, instance, type) }
        // With `all`, recent files of any version are added as well.
        val files = when {
            !all -> compatible
            else -> (compatible + catalog.recentFiles(modId)
                .filter { !it.isServerPack })
                .distinctBy { it.id }
        }.sortedByDescending { it.fileDate }
        return files.map { file ->
            VersionChoice(
                candidate = candidateOf(mod, file),
                publishedAt = VersionChoices.parseTime(file.fileDate),
                changelog = null,
                format = ChangelogFormat.HTML,
                compatible = CurseForgeCompat.isCompatible(file, instance, type),
            )
        }
    }

    override suspend fun changelog(candidate: Candidate): VersionChangelog? {
        val modId = candidate.projectId.toIntOrNull() ?: return null
        val fileId = candidate.versionId.toIntOrNull() ?: return null
        // Unlike the other lookups, this call is not wrapped in `notFoundAsNull`, so a 404
        // propagates to the caller.
        val text = catalog.changelog(modId, fileId)
        return VersionChangelog(
            versionId = candidate.versionId,
            versionNumber = candidate.versionNumber,
            text = text?.takeIf { it.isNotBlank() },
            format = ChangelogFormat.HTML,
        )
    }

    /**
     * The candidate's file data is rebuilt into a `CfFile`; a hash entry is added only when a
     * SHA-1 is known, and non-numeric ids throw.
     */
    override fun downloadRequest(candidate: Candidate, target: Path): DownloadRequest =
        CurseForgeCompat.downloadRequest(
            CfFile(
                id = candidate.versionId.toInt(),
                modId = candidate.projectId.toInt(),
                fileName = candidate.file.fileName,
                hashes = listOfNotNull(candidate.file.sha1?.let { CfHash(it, 1) }),
                fileLength = candidate.file.size,
                downloadUrl = candidate.file.url,
            ),
            target,
        )

    /**
     * An entry older than the TTL is ignored but stays in the map until it is evicted or
     * overwritten. The lock guards the shared map against concurrent callers.
     */
    private fun cached(id: Int): CfMod? = synchronized(modCache) {
        val (at, mod) = modCache[id] ?: return null
        mod.takeIf { System.currentTimeMillis() - at < MOD_CACHE_TTL }
    }

    private fun cache(mods: Collection<CfMod>) = synchronized(modCache) {
        val now = System.currentTimeMillis()
        mods.forEach { modCache[it.id] = now to it }
    }

    private suspend fun mod(id: Int): CfMod =
        cached(id) ?: catalog.mod(id).also { cache(listOf(it)) }

    /**
     * The ids are deduplicated before fetching; for example, with [1, 2, 2] and mod 1 cached, only
     * [2] is requested. Mods that the server does not return are simply absent from the result.
     */
    private suspend fun mods(ids: Collection<Int>, fresh: Boolean = false): Map<Int, CfMod> {
        // Serve cached mods unless a fresh lookup is requested; fetch the rest in one call.
        val hits = if (fresh) emptyMap<Int, CfMod>() else ids.mapNotNull { cached(it) }.associateBy { it.id }
        val missing = ids.distinct().filter { it !in hits }
        val fetched = if (missing.isEmpty()) emptyList() else catalog.mods(missing).also { cache(it) }
        // On a key clash, the fetched mod replaces the cached one, because the right-hand map wins
        // in `+`.
        return hits + fetched.associateBy { it.id }
    }

    private suspend fun <T> notFoundAsNull(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CurseForgeException) {
            if (e.status == 404) null else throw e
        }

    companion object {
        private const val MOD_CACHE_SIZE = 256
        /**
         * The TTL of 10 × 60 × 1000 ms comes to 600,000 ms, which is ten minutes.
         */
        private const val MOD_CACHE_TTL = 10L * 60 * 1000

        /**
         * A blank display name falls back to the file name, and a blank slug becomes null.
         */
        fun refOf(file: CfFile, mod: CfMod?): ProviderRef =
            ProviderRef(
                file.modId.toString(),
                file.id.toString(),
                file.displayName.ifBlank { file.fileName },
                file.fileName,
                mod?.name ?: "",
                mod?.slug?.ifBlank { null },
                mod?.iconUrl,
                websiteUrl = mod?.let { CurseForgeCompat.websiteUrl(it) },
            )

        /**
         * Release type 2 maps to beta and 3 to alpha; any other value, including unknown ones, is
         * treated as a release.
         */
        fun channelOf(releaseType: Int): ReleaseChannel =
            when (releaseType) {
                2 -> ReleaseChannel.BETA
                3 -> ReleaseChannel.ALPHA
                else -> ReleaseChannel.RELEASE
            }

        /**
         * `versionNumber` uses the same display-name fallback as `refOf`, so the candidate and its
         * ref show the same label.
         */
        fun candidateOf(mod: CfMod, file: CfFile): Candidate =
            Candidate(
                provider = ContentProvider.CURSEFORGE,
                projectId = file.modId.toString(),
                versionId = file.id.toString(),
                versionNumber = file.displayName.ifBlank { file.fileName },
                channel = channelOf(file.releaseType),
                file = RemoteFile(
                    file.downloadUrl,
                    file.fileName,
                    file.fileLength,
                    file.sha1,
                    null,
                ),
                gameVersions = file.gameVersions,
                loaders = CurseForgeCompat.fileLoaders(file).map { it.tag },
                required = file.requiredDependencies.map { DependencyRef(it.toString(), null) },
                // Relation type 5: files embedded in this one.
                incompatible = file.dependencies
                    .filter { it.relationType == 5 }
                    .map { it.modId.toString() },
                ref = refOf(file, mod),
                pageUrl = CurseForgeCompat.fileUrl(mod, file.id),
                optional = file.optionalDependencies
                    .filter { it !in file.requiredDependencies }
                    .map { DependencyRef(it.toString(), null) },
            )
    }
}
