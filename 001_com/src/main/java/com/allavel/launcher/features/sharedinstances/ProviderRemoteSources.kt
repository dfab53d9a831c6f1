package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.features.modpacks.mrpack.HashLookup
import com.allavel.launcher.features.modpacks.mrpack.MrpackExporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.slf4j.LoggerFactory

/**
 * Resolves download URLs for local files from the underlying providers:
 * Modrinth by file hash, then CurseForge by the file id recorded on the
 * instance's scanned content.
 *
 * A file without a CurseForge ref in the scan stays a loose file. Files
 * CurseForge resolves to a URL that isn't on the allow-list, or whose
 * lookup fails, are reported as skipped.
 */
class ProviderRemoteSources(
    private val modrinth: HashLookup,
    private val curseforge: CurseForgeApi?,
    private val content: () -> InstanceContent,
) : RemoteSources {

    private val log = LoggerFactory.getLogger(ProviderRemoteSources::class.java)

    /** Builds the Modrinth hash lookup from a [ModrinthClient]. */
    constructor(
        modrinth: ModrinthClient,
        curseforge: CurseForgeApi?,
        content: () -> InstanceContent,
    ) : this(MrpackExporter.modrinthLookup(modrinth), curseforge, content)

    override suspend fun find(instanceId: String, files: List<LocalFile>): RemoteSources.Result {
        // No provider is queried for an empty list.
        if (files.isEmpty()) return RemoteSources.Result(emptyMap(), emptySet())
        val found = HashMap<String, RemoteRef>()

        // Modrinth first.
        val byHash = modrinth.lookup(files.map { it.sha1 }.distinct())
        for (f in files) {
            // Results are keyed by sha1, so files sharing a sha1 resolve to one entry.
            val v = byHash[f.sha1] ?: continue
            // A sha1 hit only counts when the sha512 matches as well.
            if (v.sha512.equals(f.sha512, ignoreCase = true)) {
                found[f.sha1] = RemoteRef(v.url, "MODRINTH:${v.projectId}", v.title)
            }
        }

        // CurseForge for the still-unresolved files that carry their file id.
        val skipped = HashSet<String>()
        val rest = files.filter { it.sha1 !in found }
        // Without a CurseForge client, unresolved files stay loose and skipped is empty.
        val curseforge = curseforge
        if (rest.isEmpty() || curseforge == null) return RemoteSources.Result(found, skipped)

        // CurseForge ref by sha1, from the instance's own content scan.
        val refs = withContext(Dispatchers.IO) { content().scan(instanceId) }.files
            .mapNotNull { f -> f.sha1?.let { s -> f.curseforge?.let { s to it } } }
            .toMap()
        // Files without a CurseForge ref in the scan go into neither found nor skipped, so they
        // stay loose files.
        val wanted = rest.mapNotNull { f -> refs[f.sha1]?.let { f to it } }
        if (wanted.isEmpty()) return RemoteSources.Result(found, skipped)

        // A failed lookup marks the wanted files as skipped instead of
        // failing the whole search and losing the Modrinth finds.
        runCatching {
            // Version ids that don't parse as Int are left out of the request, so they find no
            // match below and end up skipped.
            curseforge.filesByIds(wanted.mapNotNull { (_, ref) -> ref.versionId.toIntOrNull() })
        }.onSuccess { cfFiles ->
            val byId = cfFiles.associateBy { it.id.toString() }
            for ((f, ref) in wanted) {
                // Download URLs may contain spaces.
                val url = byId[ref.versionId]?.downloadUrl?.replace(" ", "%20")
                if (url != null && SharedRules.isAllowedUrl(url)) {
                    found[f.sha1] = RemoteRef(url, "CURSEFORGE:${ref.projectId}", ref.title.ifBlank { null })
                } else {
                    skipped += f.sha1
                }
            }
        }.onFailure { e ->
            log.warn("CurseForge lookup failed; CurseForge files are left out: {}", e.toString())
            wanted.forEach { (f, _) -> skipped += f.sha1 }
        }
        return RemoteSources.Result(found, skipped)
    }
}
