package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.content.IdentityStore
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.net.FileDigests
import java.nio.file.Path

/**
 * CurseForge-имплементация [CfFileLookup]: сопоставляет экспортируемые файлы
 * с известными CF-идентичностями из [identities] по sha1, а для sha1-miss —
 * fingerprint-батч в CF fingerprints API с подтягиванием названия, ссылки
 * и автора мода.
 */
internal class CurseForgeFileLookup(
    private val identities: IdentityStore,
    private val api: CurseForgeApi,
) : CfFileLookup {

    override suspend fun lookup(files: Map<String, Path>): Map<String, CfFileRef> {
        val found = HashMap<String, CfFileRef>()
        // sha1-miss → группируем по fingerprint'у для единого fingerprint-батча.
        val missing = HashMap<Long, MutableList<String>>()
        val digests = FileDigests()
        for ((rel, file) in files) {
            val sha1 = digests.of(file).sha1
            val rec = identities.get(sha1)?.curseforge
            val projectId = rec?.projectId?.toIntOrNull()
            val fileId = rec?.versionId?.toIntOrNull()
            // Both ids must parse as Int; a record with either missing or non-numeric falls back
            // to the fingerprint lookup.
            if (rec != null && projectId != null && fileId != null) {
                found[rel] = CfFileRef(projectId, fileId, rec.title, rec.websiteUrl)
            } else {
                // Files sharing a fingerprint share one key, so a single API match fills every
                // path in the group.
                missing.getOrPut(digests.fingerprint(file)) { ArrayList() }.add(rel)
            }
        }

        // Skips both network calls when every file matched locally.
        if (missing.isEmpty()) return found

        val byFp = api.fingerprints(missing.keys)
        val mods = api.mods(byFp.map { it.file.modId })
            .associateBy { it.id }
        for (match in byFp) {
            // A mod absent from this response still yields a reference, with an empty title and
            // null page and author.
            val mod = mods[match.file.modId]
            val ref = CfFileRef(
                projectId = match.file.modId,
                fileId = match.file.id,
                title = mod?.name.orEmpty(),
                pageUrl = mod?.links?.websiteUrl,
                author = mod?.authors?.firstOrNull()?.name,
            )
            // Fingerprints the API did not match leave their paths out of the result.
            for (rel in missing[match.file.fileFingerprint].orEmpty()) found[rel] = ref
        }
        return found
    }

}
