package com.allavel.launcher.content

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.JsonFileStore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Cross-provider content ledger. One document
 * (`cache/content/identity.json`) holds, for every provider:
 *
 * * the known identity of each SHA-1-hashed file (`files`)
 * * its Modrinth / CurseForge reference (`files`)
 * * when it was last seen (`seen`)
 * * hashes recently reported unknown per provider (`unknown`)
 * * legacy SHA-512 origins (`origins`)
 *
 * [migrate] copies the legacy Modrinth and CurseForge identity caches, and
 * the legacy SHA-512 origin log, into this file when it does not exist yet.
 *
 * Entries are **merged** on write: recording one provider's reference of a
 * file keeps the references already recorded for other providers.
 *
 * Reads go against the store's current document; writes go through
 * [JsonFileStore.update] and are pruned (see [update]).
 */
class IdentityStore(
    cacheDir: Path,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val path = cacheDir.resolve("content").resolve("identity.json")

    private val store = JsonFileStore(
        file = path,
        serializer = IdentityDocument.serializer(),
        json = launcherJson,
        default = { migrate(cacheDir) },
    )

    /** A document migrated from legacy caches is persisted once at startup. */
    init {
        // Persisting only a non-empty document keeps startup from writing an empty ledger when
        // there were no legacy caches to migrate; a later read still builds the same empty
        // default.
        if (!Files.exists(path) && store.value != IdentityDocument()) store.persist()
    }

    val value: IdentityDocument get() = store.value

    fun get(sha1: String?): ContentIdentity? = sha1?.let { store.value.files[it] }

    /** Current time from [clock]. */
    fun now(): Long = clock()

    /**
     * Atomically transform the document via [JsonFileStore] and prune the
     * result: unknown entries older than [UNKNOWN_TTL] and files unseen for
     * longer than [RETENTION] are dropped.
     */
    fun update(transform: (IdentityDocument) -> IdentityDocument): IdentityDocument =
        store.update { pruned(transform(it), clock()) }

    /**
     * Persist a scan's identity facts, merging into what is known: each file
     * is stamped as seen now and gets its provider reference recorded;
     * unknown markers of these files are dropped.
     */
    fun rememberAll(files: List<KnownFile>) {
        // An empty scan skips the update, and so skips its write.
        if (files.isEmpty()) return
        // The whole batch shares one `seen` timestamp. Pruning inside update reads the clock
        // again.
        val now = clock()
        update { doc ->
            val merged = HashMap(doc.files)
            for (file in files) {
                // Starting from the existing record keeps other providers' references, and a known
                // SHA-512 is never overwritten.
                val identity = merged[file.sha1] ?: ContentIdentity(file.sha1, file.sha512)
                merged[file.sha1] = identity.copy(
                    sha512 = identity.sha512 ?: file.sha512,
                    seen = now,
                ).with(file.provider, file.ref)
            }
            // Learned hashes are removed from every provider's unknown list, not only from the
            // provider that reported them.
            val learned = files.mapTo(HashSet()) { it.sha1 }
            doc.copy(
                files = merged,
                unknown = doc.unknown.mapValues { (_, hashes) -> hashes - learned },
            )
        }
    }

    /** Whether [sha1] was recorded as unknown by [provider] less than [UNKNOWN_TTL] before [now]. */
    fun isRecentlyUnknown(provider: ContentProvider, sha1: String, now: Long): Boolean {
        val recorded = store.value.unknown[provider]?.get(sha1) ?: return false
        // Expiry at exactly UNKNOWN_TTL matches pruning's `>=`. For example, a hash recorded at t
        // is still unknown at t + 23 h but not at t + 24 h.
        return now - recorded < UNKNOWN_TTL
    }

    /**
     * Drops expired unknown entries and providers left without any, drops
     * files unseen for longer than [RETENTION] and stamps files without
     * `seen` with [now]. Returns [doc] itself when nothing changed.
     */
    private fun pruned(doc: IdentityDocument, now: Long): IdentityDocument {
        // Maps are rebuilt only when at least one entry has expired; otherwise the original map
        // instance is kept.
        val unknown = if (doc.unknown.values.any { hashes -> hashes.any { now - it.value >= UNKNOWN_TTL } })
            doc.unknown.mapValues { (_, hashes) -> hashes.filterValues { now - it < UNKNOWN_TTL } }
                .filterValues { it.isNotEmpty() }
        else doc.unknown
        val files = if (doc.files.values.any { it.seen == null || now - it.seen!! > RETENTION })
            doc.files.mapNotNull { (sha1, record) ->
                when {
                    // The expiry test runs before stamping, so a record with a `seen` older than
                    // RETENTION is dropped rather than refreshed.
                    record.seen != null && now - record.seen!! > RETENTION -> null
                    // Records without `seen`, such as migrated ones, start a full RETENTION window
                    // at this prune instead of being dropped at once.
                    record.seen == null -> sha1 to record.copy(seen = now)
                    else -> sha1 to record
                }
            }.toMap()
        else doc.files
        // Returning the same instance when nothing expired or needed stamping lets an unchanged
        // update be told apart by identity.
        if (unknown === doc.unknown && files === doc.files) return doc
        return doc.copy(files = files, unknown = unknown)
    }

    /**
     * UNKNOWN_TTL is 86,400,000 ms (24 h). RETENTION is 15,552,000,000 ms (180 days), which needs
     * Long arithmetic.
     */
    companion object {
        /** How long an "unknown to this provider" result masks a re-probe. */
        const val UNKNOWN_TTL: Long = 24 * 3_600_000L

        /** How long an identity record survives without being seen. */
        const val RETENTION: Long = 180 * 24 * 3_600_000L

        /** Minimum age of `seen` before it is refreshed. */
        const val SEEN_REFRESH: Long = UNKNOWN_TTL

        private val log = LoggerFactory.getLogger(IdentityStore::class.java)

        // Legacy per-provider cache document shapes, read only by migrate.
        @Serializable private data class OldModrinthMatch(
            val projectId: String,
            val versionId: String,
            val versionNumber: String = "",
            val title: String = "",
            val slug: String? = null,
            val iconUrl: String? = null,
            val projectType: String = "mod",
        )

        @Serializable private data class OldModrinthFile(
            val matches: Map<String, OldModrinthMatch> = emptyMap(),
            val unknown: Map<String, Long> = emptyMap(),
        )

        @Serializable private data class OldCfMatch(
            val modId: Int,
            val fileId: Int,
            val fileName: String = "",
            val displayName: String = "",
            val title: String = "",
            val slug: String = "",
            val iconUrl: String? = null,
            val classId: Int? = null,
            val websiteUrl: String = "",
        )

        @Serializable private data class OldCfFile(
            val matches: Map<String, OldCfMatch> = emptyMap(),
            val unknown: Map<String, Long> = emptyMap(),
        )

        /** Reads a legacy cache document; a missing or unreadable file yields null. */
        private fun <T> readOld(path: Path, serializer: KSerializer<T>): T? = try {
            if (Files.isRegularFile(path)) launcherJson.decodeFromString(serializer, Files.readString(path)) else null
        } catch (e: Exception) {
            // Any read or parse failure only skips this cache, and migration goes on with the
            // others.
            log.warn("Ignoring unreadable legacy identity cache {}: {}", path, e.toString())
            null
        }

        /**
         * Builds the merged document from the legacy caches. The legacy
         * unknown maps are carried over unchanged.
         */
        internal fun migrate(cacheDir: Path): IdentityDocument {
            val modrinth = readOld(cacheDir.resolve("modrinth").resolve("identity.json"), OldModrinthFile.serializer())
            val curseforge = readOld(cacheDir.resolve("curseforge").resolve("identity.json"), OldCfFile.serializer())
            val origins = readOld(cacheDir.resolve("modrinth-origins.json"), MapSerializer(String.serializer(), LegacyOrigin.serializer()))
            // With no readable legacy cache the result equals the default document, which init
            // does not persist.
            if (modrinth == null && curseforge == null && origins == null) return IdentityDocument()

            val files = HashMap<String, ContentIdentity>()
            modrinth?.matches?.forEach { (sha1, m) ->
                files[sha1] = ContentIdentity(
                    sha1,
                    modrinth = ProviderRef(
                        projectId = m.projectId,
                        versionId = m.versionId,
                        versionNumber = m.versionNumber,
                        title = m.title,
                        slug = m.slug,
                        iconUrl = m.iconUrl,
                        projectType = m.projectType,
                    ),
                )
            }
            curseforge?.matches?.forEach { (sha1, m) ->
                val ref = ProviderRef(
                    projectId = m.modId.toString(),
                    versionId = m.fileId.toString(),
                    versionNumber = m.displayName.ifBlank { m.fileName },
                    fileName = m.fileName,
                    title = m.title,
                    slug = m.slug.ifBlank { null },
                    iconUrl = m.iconUrl,
                    websiteUrl = m.websiteUrl.ifBlank { null },
                )
                // Modrinth matches are inserted first, so a file known to both providers keeps
                // both references.
                files[sha1] = (files[sha1] ?: ContentIdentity(sha1)).copy(curseforge = ref)
            }
            val unknown = buildMap {
                // Empty legacy unknown maps are left out, as pruning would drop them anyway.
                modrinth?.unknown?.takeIf { it.isNotEmpty() }?.let { put(ContentProvider.MODRINTH, it) }
                curseforge?.unknown?.takeIf { it.isNotEmpty() }?.let { put(ContentProvider.CURSEFORGE, it) }
            }
            log.info("Migrated legacy identity caches: {} files, {} SHA-512 origins", files.size, origins?.size ?: 0)
            return IdentityDocument(files = files, unknown = unknown, legacySha512 = origins ?: emptyMap())
        }
    }
}
