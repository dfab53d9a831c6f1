/*
 * Packages chosen files of a game directory into an archive. Downloadable jars and zips become
 * Modrinth or CurseForge references when a remote lookup matches exactly, and everything else is
 * stored as SHA-256-deduplicated blobs. Export runs one pipeline: filter and classify paths, hash
 * them, try Modrinth, try CurseForge on what remains, then order the leftover blobs that the
 * manifest indexes into. Lookup failures are recorded rather than thrown, so a network problem
 * only turns references into stored files. An optional scratch .mrpack built from the same matches
 * is measured for a size comparison and then deleted.
 */
package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.core.net.CurseForgeFingerprint
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.InstanceFiles
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.modpacks.mrpack.HashLookup
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.features.modpacks.mrpack.MrpackExporter
import com.allavel.launcher.features.modpacks.mrpack.MrpackFile
import com.allavel.launcher.features.modpacks.mrpack.PackMeta
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.isRegularFile
import kotlin.math.roundToInt

/**
 * Gather + dedupe + sort + image-reencode + pack.
 *
 * Dedupe is by SHA-256. Order is extension then path. Icons are bounded to 128px PNG/WebP.
 */
class EnzpackExporter(
    private val modrinth: HashLookup,
    private val curseforge: CfRefLookup,
    private val modrinthUrlOk: (String) -> Boolean = ::isModrinthCdn,
) {

    /**
     * One hashed candidate; sha512 is non-null only for referable paths, since only those are
     * hashed with SHA-512.
     */
    private data class Local(
        val rel: String,
        val file: Path,
        val size: Long,
        val sha1: String,
        val sha256: String,
        val sha512: String?,
    )

    /**
     * onProgress is handed only to the archive writer, so hashing, lookups and the comparison pack
     * report no progress.
     */
    suspend fun export(
        instance: Instance,
        gameDir: Path,
        selected: Collection<String>,
        meta: PackMeta,
        out: Path,
        iconFile: Path? = null,
        compareWithMrpack: Boolean = true,
        onProgress: (Float) -> Unit = {},
    ): EnzpackExportResult = withContext(Dispatchers.IO) {
        // Duplicates and unsafe relative paths are dropped, then only regular files are kept
        // without following symlinks, so a selected link is skipped. Sorting here fixes the order
        // of every later list.
        val candidates = selected.distinct().filter(SafePaths::isSafeRelativePath).sorted()
            .filter { gameDir.resolve(it).isRegularFile(LinkOption.NOFOLLOW_LINKS) }
        // Regenerable files are never packed; they only count toward the stripped total.
        val (junk, paths) = candidates.partition { InstanceFiles.classify(it) == InstanceFiles.Kind.REGENERABLE }

        // Modrinth requires a SHA-512; hash referable candidates in that one pass.
        val local = paths.map { rel ->
            val file = gameDir.resolve(rel)
            // The digests are read by position in the requested algorithm order, which is why
            // index 2 exists only for referable paths.
            val d = Hashing.hashFile(file, if (isReferable(rel)) listOf("SHA-1", "SHA-256", "SHA-512") else listOf("SHA-1", "SHA-256"))
            Local(rel, file, Files.size(file), d[0], d[1], d.getOrNull(2))
        }

        // Tolerant tiers: an offline/rate-limited lookup must leave files stored, not fail the export.
        val lookupErrors = mutableListOf<Pair<String, String>>()
        // Any ordinary exception becomes an empty map plus a logged warning and a recorded error
        // whose message is cut to 200 characters.
        suspend fun <T> tolerant(source: String, block: suspend () -> Map<String, T>): Map<String, T> = try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so cancelling the coroutine stops the export instead of
            // being recorded as a lookup error.
            throw e
        } catch (e: Exception) {
            log.warn("{} lookup failed during .enzpack export", source, e)
            lookupErrors += source to (e.message ?: e.javaClass.simpleName).take(200)
            emptyMap()
        }

        // Tier 1: Modrinth, exact match, HTTPS cdn.modrinth.com only.
        val referable = local.filter { isReferable(it.rel) && it.size > 0 }
        // Empty files are never referable, and no request is made when nothing qualifies.
        val modrinthHits = if (referable.isEmpty()) emptyMap()
            else tolerant("Modrinth") { modrinth.lookup(referable.map { it.sha1 }.distinct()) }
        val modrinthRefs = ArrayList<EnzModrinthRef>()
        val mrpackRefs = ArrayList<MrpackFile>()
        val referenced = HashSet<String>()
        for (local1 in referable) {
            val match = modrinthHits[local1.sha1] ?: continue
            // The SHA-1 key alone is not trusted: ids must be present, the size must match, the
            // URL must pass modrinthUrlOk (by default HTTPS on cdn.modrinth.com) and the returned
            // SHA-512 must equal the local one, ignoring case.
            if (match.projectId.isBlank() || match.versionId.isBlank()
                || match.size != local1.size || !modrinthUrlOk(match.url)) continue
            val sha512 = local1.sha512 ?: continue
            if (!match.sha512.equals(sha512, ignoreCase = true)) continue
            modrinthRefs += EnzModrinthRef(local1.rel, match.projectId, match.versionId, sha512, local1.size,
                flagsOf(match.env?.client, match.env?.server))
            // The same match is kept as an .mrpack entry for the size comparison.
            mrpackRefs += MrpackFile(local1.rel, mapOf("sha1" to local1.sha1, "sha512" to sha512), match.env, listOf(match.url), local1.size)
            referenced += local1.rel
        }

        // Tier 2: CurseForge. Only files Modrinth did not reference; each file id is used once.
        val cfCandidates = referable.filter { !referenced.contains(it.rel) }
        // CurseForge hits are keyed by relative path, not by hash, and a null result counts as no
        // hits.
        val cfHits = if (cfCandidates.isEmpty()) emptyMap()
            else tolerant("CurseForge") { curseforge.lookup(cfCandidates.associate { it.rel to it.file }).orEmpty() }
        val curseforgeRefs = ArrayList<EnzCurseForgeRef>()
        val useCurseForge = HashSet<Int>()
        for (local1 in cfCandidates) {
            val match = cfHits[local1.rel] ?: continue
            // The returned SHA-1 is lowercased before comparing it with the local digest.
            // useCurseForge.add is false for a file id already used, so a second local copy of one
            // CurseForge file is stored instead of referenced.
            if (match.sha1.lowercase() != local1.sha1 || match.size != local1.size
                || match.projectId <= 0 || match.fileId <= 0 || !useCurseForge.add(match.fileId)) continue
            // A non-positive fingerprint from the lookup is replaced by one computed from the
            // local bytes.
            val fingerprint = match.fingerprint.takeIf { it > 0 } ?: CurseForgeFingerprint.ofFile(local1.file)
            curseforgeRefs += EnzCurseForgeRef(local1.rel, match.projectId, match.fileId, local1.sha1, fingerprint, local1.size)
            referenced += local1.rel
        }

        // Tier 3: store every non-secret leftover.
        val (secretLeftovers, storedFiles) = local
            .filter { it.rel !in referenced }
            .partition { InstanceFiles.isSecretPath(it.rel) }

        // The icon is bounded before encoding; oversized or hostile inputs are ignored.
        val icon: ByteArray? = iconFile?.let { runCatching { iconBytes(it) }.getOrNull() }

        // Store every unique byte set once, including duplicate paths; the icon, if any, is blob 0.
        val selectedPathBySha256 = storedFiles.groupBy { it.sha256 }.mapValues { (_, files) -> files.minOf { it.rel } }
        // Each distinct SHA-256 is named by its alphabetically smallest path, and blobs sort by
        // that path's extension, then by the path. For example, identical a/x.txt and b/x.txt
        // become one blob named by a/x.txt.
        val blobOrder = selectedPathBySha256.entries
            .sortedWith(compareBy({ extensionOf(it.value) }, { it.value }))
            .map { it.key }
        // blobs and sources are parallel lists, so entry i of blobs is read from sources[i]; they
        // are always appended together.
        val blobs = ArrayList<EnzBlob>()
        val sources = ArrayList<BlobSource>()
        // The icon goes first so its blob index is 0, which the manifest icon field relies on;
        // every file blob shifts up by one.
        if (icon != null) {
            blobs += EnzBlob(Hashing.sha256(icon), icon.size.toLong())
            sources += BlobSource { ByteArrayInputStream(icon) }
        }
        val blobIndex = HashMap<String, Int>()
        // Despite its name, this map is keyed by path and maps a representative path back to its
        // entry.
        val filesBySha = storedFiles.associateBy { it.rel }
        for (sha in blobOrder) {
            val representative = filesBySha.getValue(selectedPathBySha256.getValue(sha))
            // The index is taken before appending, so it equals the new blob's position.
            blobIndex[sha] = blobs.size
            blobs += EnzBlob(sha, representative.size)
            sources += Enzpack.fileSource(representative.file)
        }

        // A blank name or version falls back to the instance name or "1.0.0"; a memory setting
        // outside 256..1,048,576 MB is left out.
        val manifest = EnzpackManifest(
            name = meta.name.ifBlank { instance.name },
            version = meta.version.ifBlank { "1.0.0" },
            summary = meta.summary?.takeIf { it.isNotBlank() },
            minecraftVersion = instance.minecraftVersion,
            loader = instance.loader,
            loaderVersion = instance.loaderVersion?.let { Mrpack.packLoaderVersion(instance.loader, instance.minecraftVersion, it) },
            memoryMb = instance.settings.maxMemoryMb?.takeIf { it in 256..1_048_576 },
            icon = icon?.let { 0 },
            blobs = blobs,
            files = storedFiles.map { EnzEmbedded(it.rel, blobIndex.getValue(it.sha256)) },
            modrinth = modrinthRefs,
            curseforge = curseforgeRefs,
        ).validated()
        Enzpack.write(out, manifest, sources, onProgress)

        val mrpackCompareBytes = if (!compareWithMrpack) null else {
            // The scratch file sits beside the output under a dot-prefixed name and is deleted in
            // finally even if writing fails.
            val scratch = out.resolveSibling(".${out.fileName}.compare.mrpack")
            try {
                // mrpackRefs holds only Modrinth matches, so CurseForge-referenced files are
                // passed as embedded files alongside the stored ones.
                MrpackExporter.write(
                    instance,
                    meta,
                    mrpackRefs,
                    storedFiles.map { it.rel to it.file } +
                        curseforgeRefs.map { ref -> ref.path to gameDir.resolve(ref.path) },
                    scratch,
                )
                Files.size(scratch)
            } finally {
                Files.deleteIfExists(scratch)
            }
        }
        // embeddedBytes counts each distinct file blob once and excludes the icon, because
        // blobOrder never contains it. Secret-looking leftovers are reported by path but never
        // stored.
        val result = EnzpackExportResult(
            file = out, bytes = Files.size(out), modrinth = modrinthRefs.size,
            curseforge = curseforgeRefs.size, embedded = storedFiles.size, blobs = blobOrder.size,
            embeddedBytes = blobOrder.sumOf { blobs[blobIndex.getValue(it)].size },
            stripped = junk.size, mrpackBytes = mrpackCompareBytes, lookupErrors = lookupErrors,
            secrets = secretLeftovers.map { it.rel })
        log.info("Exported {} to {} ({} bytes; {} Modrinth, {} CurseForge, {} stored in {} blobs, {} stripped, {} secret-looking left out; .mrpack {} bytes)",
            instance.id, out, result.bytes, result.modrinth, result.curseforge, result.embedded, result.blobs, result.stripped, secretLeftovers.size,
            mrpackCompareBytes)
        result
    }

    private val log = LoggerFactory.getLogger(EnzpackExporter::class.java)

    companion object {
        /** `.jar`/`.zip` files, optionally `.disabled`, qualify for shared references. */
        private val REFERABLE = Regex("""\.(jar|zip)(\.disabled)?$""", RegexOption.IGNORE_CASE)

        // Only the file name is tested. For example, mods/Foo.JAR.disabled qualifies, but a text
        // file inside a folder named x.jar does not.
        fun isReferable(rel: String): Boolean = REFERABLE.containsMatchIn(rel.substringAfterLast('/'))

        fun isModrinthCdn(url: String): Boolean =
            com.allavel.launcher.core.net.UrlRules.isHttpsOnHosts(url) { it == "cdn.modrinth.com" }

        // For example, "mods/a.JAR" gives "jar", while a name with no dot gives "", which sorts
        // before any extension.
        internal fun extensionOf(path: String): String = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()

        // For example, server "unsupported" with client "optional" gives 1 or 4 = 5; null values
        // add no bits.
        internal fun flagsOf(client: String?, server: String?): Int =
            (if (server == "unsupported") 1 else 0) or
                (if (client == "unsupported") 2 else 0) or
                (if (client == "optional") 4 else 0)

        private const val ICON_SIDE = 128

        /** Decode, scale down to at most [ICON_SIDE] px, and keep the smaller of PNG and WebP within the size limit. */
        fun iconBytes(file: Path): ByteArray? {
            val bytes = Files.readAllBytes(file)
            val image = com.allavel.launcher.core.net.SafeImages.decodeSkia(bytes) ?: return null
            image.use {
                // The scale is capped at 1 so small images are never enlarged; a 512x256 image
                // gets 0.25 and becomes 128x64.
                val scale = minOf(1f, ICON_SIDE.toFloat() / maxOf(it.width, it.height))
                // Without coerceAtLeast(1), a 1000x2 image would shrink to 128x0.256 and round to
                // a zero height.
                val w = (it.width * scale).roundToInt().coerceAtLeast(1)
                val h = (it.height * scale).roundToInt().coerceAtLeast(1)
                Surface.makeRasterN32Premul(w, h).use { surf ->
                    surf.canvas.drawImageRect(it, Rect.makeWH(it.width.toFloat(), it.height.toFloat()),
                        Rect.makeWH(w.toFloat(), h.toFloat()),
                        FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR), /*paint*/null, /*strict*/true)
                    surf.makeImageSnapshot().use { snap ->
                        val png = snap.encodeToData(EncodedImageFormat.PNG)?.bytes
                        // A failed WebP encode is swallowed so PNG alone can still be chosen.
                        val webp = runCatching { snap.encodeToData(EncodedImageFormat.WEBP, 90)?.bytes }.getOrNull()
                        // Encodings over 262,144 bytes are discarded, and null means neither fit;
                        // the export then goes ahead without an icon.
                        return listOfNotNull(png, webp).filter { it.size <= 262_144L }.minByOrNull { it.size }
                    }
                }
            }
        }

        /**
         * Resolve CurseForge references from stored identities, then verify them with one batched file lookup;
         * only files whose project matches and that have a SHA-1 are kept.
         */
        fun curseForgeLookup(
            identities: com.allavel.launcher.content.IdentityStore,
            api: com.allavel.launcher.core.curseforge.CurseForgeApi,
        ): CfRefLookup {
            // Each call resolves candidate references from stored identities, then confirms them
            // all with a single batched filesByIds request.
            return CfRefLookup { files ->
                val refs = com.allavel.launcher.features.modpacks.export.InstanceExportService.curseForgeLookup(identities, api)
                val candidates = refs.lookup(files)
                if (candidates.isEmpty()) emptyMap() else {
                    val authorities = api.filesByIds(candidates.values.map { it.fileId }).associateBy { it.id }
                    candidates.mapNotNull { (path, ref) ->
                        val authority = authorities[ref.fileId]?.takeIf { it.modId == ref.projectId } ?: return@mapNotNull null
                        val sha1 = authority.sha1 ?: return@mapNotNull null
                        // The size and fingerprint come from the authority record, so the
                        // exporter's size check compares against CurseForge's reported length.
                        path to CfVerifiedRef(ref.projectId, ref.fileId, sha1, authority.fileFingerprint, authority.fileLength)
                    }.toMap()
                }
            }
        }
    }
}
