/*
 * Turns an enzpack archive into a ModpackPlan without downloading anything. The archive is opened
 * on the IO dispatcher, and only manifest entries without flag bit 2 are kept. Modrinth entries
 * are resolved by one batched version lookup and matched by SHA-512. CurseForge entries go through
 * a synthetic CurseForge manifest and CfPackPlanner, and each result is checked against its
 * manifest entry. Embedded files become an EmbeddedFiles writer that calls writeStored later, and
 * summary counts the same client entries for display.
 */
package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.UrlRules
import com.allavel.launcher.features.curseforge.pack.CfManifest
import com.allavel.launcher.features.curseforge.pack.CfManifestFile
import com.allavel.launcher.features.curseforge.pack.CfManifestLoader
import com.allavel.launcher.features.curseforge.pack.CfManifestMinecraft
import com.allavel.launcher.features.curseforge.pack.CfPackEntry
import com.allavel.launcher.features.curseforge.pack.CfPackPlanner
import com.allavel.launcher.features.curseforge.pack.ValidatedCfPack
import com.allavel.launcher.features.modpacks.install.EmbeddedFiles
import com.allavel.launcher.features.modpacks.install.ManualStep
import com.allavel.launcher.features.modpacks.install.ModpackFormat
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.OptionalFiles
import com.allavel.launcher.features.modpacks.install.PlanRules
import com.allavel.launcher.features.modpacks.install.PlannedDownload
import com.allavel.launcher.features.modpacks.install.PlannedIdentity
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plans an `.enzpack`: remote entries are resolved through Modrinth and CurseForge,
 * embedded files are written from the archive itself.
 */
class EnzpackPlanner(
    /** Batch lookup of Modrinth versions by version id. */
    private val modrinthVersions: suspend (Collection<String>) -> List<ProjectVersion>,
    /** Invoked only when the CurseForge planner is needed. */
    private val curseforge: () -> CfPackPlanner,
    private val curseforgeResolve: suspend (ValidatedCfPack) -> List<CfPackEntry> = { pack ->
        curseforge().resolve(pack)
    },
    /** Host checks for the download URLs announced by the manifest. */
    private val modrinthUrlAllowed: (String) -> Boolean = EnzpackExporter::isModrinthCdn,
    private val curseforgeUrlAllowed: (String) -> Boolean = CurseForgeCompat::isAllowedDownload,
    private val open: (Path) -> EnzpackFile = { path ->
        Enzpack.open(path = path)
    },
) : ModpackFormat {
    // A URL passes this combined check if either the Modrinth or the CurseForge predicate accepts
    // it. The plan carries it to the installer, while plan() checks each source against only its
    // own predicate.
    val rules = PlanRules(
        hostAllowed = { modrinthUrlAllowed(it) || curseforgeUrlAllowed(it) },
        unsafePath = EnzpackStrings.unsafePath,
        disallowedHost = EnzpackStrings.disallowedHost,
        hashMismatch = EnzpackStrings.hashMismatch,
    )

    // Reading the archive blocks, so it runs on IO. Resolving is reported only after open
    // succeeds, so a failed open throws before any stage is announced.
    override suspend fun plan(archive: Path, onStage: (ModpackStage) -> Unit): ModpackPlan {
        val pack = withContext(Dispatchers.IO) { open(archive) }
        onStage(ModpackStage.Resolving)
        return plan(pack)
    }

    // Any mismatch throws EnzpackException through fail, so the caller gets either a full plan or
    // no plan. Modrinth downloads come first in the list and CurseForge downloads follow.
    suspend fun plan(pack: EnzpackFile): ModpackPlan {
        // Entries with flag bit 2 are left out of client installs.
        fun forClient(flags: Int): Boolean = (flags and 2) == 0

        val manifest = pack.manifest
        val modrinth = manifest.modrinth.filter { forClient(it.flags) }
        val curseforge = manifest.curseforge.filter { forClient(it.flags) }
        val embedded = manifest.files.filter { forClient(it.flags) }
        // This is null when the manifest has no loader version. The converted value goes into the
        // plan, but the CurseForge loader id below is built from the raw manifest.loaderVersion.
        val loaderVersion = manifest.loaderVersion
            ?.let { Mrpack.launcherLoaderVersion(manifest.loader, manifest.minecraftVersion, it) }
        val downloads = ArrayList<PlannedDownload>()
        // This stays null unless the CurseForge section runs, which then sets it to that plan's
        // manual step.
        var manual: ManualStep? = null

        if (modrinth.isNotEmpty()) {
            // distinct makes version ids shared by several entries be fetched once. Any requested
            // id absent from the result fails below as missing.
            val versions = modrinthVersions(modrinth.map { it.versionId }.distinct()).associateBy { version ->
                version.id
            }
            // A version that exists but belongs to another project is treated the same as a
            // missing one.
            modrinth.forEach { entry ->
                val version = versions[entry.versionId]?.takeIf { version -> version.projectId == entry.projectId }
                    ?: fail(EnzpackStrings.modrinthMissing, entry.path, entry.versionId)
                // The file is matched by the SHA-512 declared in the manifest.
                val file = version.files.firstOrNull { file -> file.hashes.sha512.equals(entry.sha512, true) }
                    ?: fail(EnzpackStrings.modrinthMismatch, entry.path)
                // The SHA-1 is required. It is lowercased with the root locale first because HEX40
                // accepts only 40 lowercase hex digits, and any other value becomes null.
                val sha1 = file.hashes.sha1?.lowercase(Locale.ROOT)?.takeIf { value -> HEX40.matches(value) }
                // && binds tighter than ||, so the size is compared only when Modrinth reports a
                // positive size. For example, a reported size of 0 against an entry size of 1234
                // passes, but 1200 against 1234 fails.
                if (sha1 == null || file.size > 0 && file.size != entry.size) {
                    fail(EnzpackStrings.modrinthMismatch, entry.path)
                }
                // Only the Modrinth predicate applies here. The message shows the host, or the
                // whole URL when no host can be taken from it.
                if (!modrinthUrlAllowed(file.url)) {
                    fail(EnzpackStrings.disallowedHost, entry.path, UrlRules.hostOf(file.url) ?: file.url)
                }
                // The SHA-512 comes from the manifest and the SHA-1 from Modrinth. Flag bit 4
                // marks the download optional: flags 4 are kept and optional, while flags 6 were
                // already dropped by bit 2.
                downloads += PlannedDownload(
                    path = entry.path,
                    url = file.url,
                    checksums = listOf(
                        Checksum("SHA-512", entry.sha512),
                        Checksum("SHA-1", sha1),
                    ),
                    size = entry.size,
                    sha1 = sha1,
                    optional = (entry.flags and 4) != 0,
                    identity = PlannedIdentity(
                        provider = ContentProvider.MODRINTH,
                        ref = ProviderRef(
                            projectId = version.projectId,
                            versionId = version.id,
                            versionNumber = version.versionNumber,
                            fileName = file.filename,
                        )
                    )
                )
            }
        }

        if (curseforge.isNotEmpty()) {
            // The CurseForge entries are planned through a synthetic CurseForge manifest and the
            // regular CurseForge planner.
            val minecraftVersion = manifest.minecraftVersion
            // A loader entry is added only when a loader version exists, with an id of the form
            // "<loader id>-<raw version>". Without one, the loader list is empty.
            val manifestLoader = manifest.loaderVersion?.let { loaderVersion ->
                CfManifestLoader("${manifest.loader.id}-$loaderVersion", primary = true)
            }
            // Every file is marked required. The overrides prefix is set, but embedded files reach
            // the game directory through writeStored, not through overrides.
            val cfPack = ValidatedCfPack(
                manifest = CfManifest(
                    minecraft = CfManifestMinecraft(minecraftVersion, listOfNotNull(manifestLoader)),
                    manifestType = "minecraftModpack",
                    manifestVersion = 1,
                    name = manifest.name,
                    version = manifest.version,
                    files = curseforge.map { string -> CfManifestFile(string.projectId, string.fileId, required = true) },
                ),
                minecraftVersion = minecraftVersion,
                loader = manifest.loader,
                loaderVersion = loaderVersion,
                files = curseforge.map { string -> CfManifestFile(string.projectId, string.fileId, true) },
                overridesPrefix = "overrides/",
            )
            // The lookup is keyed by file id, so resolved files are matched back to manifest
            // entries by id alone.
            val byFileId = curseforge.associateBy { string -> string.fileId }
            // The default resolver calls the curseforge() factory for its own planner instance.
            val resolved = curseforgeResolve(cfPack)
            // Each resolved file must match its manifest entry by file id, SHA-1, fingerprint and size;
            // any difference cancels the whole import.
            val bound = resolved.map { entry ->
                val expected = byFileId[entry.file.id] ?: fail(EnzpackStrings.curseforgeMismatch, entry.relativePath)
                // SHA-1 is compared exactly, with case counting. A fingerprint of 0 or a length of
                // 0 or less from CurseForge counts as unknown and passes.
                val sha1Matches = entry.file.sha1 == expected.sha1
                val fingerprintMatches = entry.file.fileFingerprint == 0L ||
                    entry.file.fileFingerprint == expected.fingerprint
                val sizeMatches = entry.file.fileLength <= 0L || entry.file.fileLength == expected.size
                if (!(sha1Matches && fingerprintMatches && sizeMatches)) {
                    fail(EnzpackStrings.curseforgeMismatch, expected.path)
                }
                // The manifest path replaces the path CurseForge resolution chose, so the file
                // lands where the enzpack puts it.
                entry.copy(relativePath = expected.path)
            }
            // This catches a resolver that drops or adds files. For example, 3 manifest entries
            // with 2 resolved fails with the pack name.
            if (bound.size != curseforge.size) fail(EnzpackStrings.curseforgeMismatch, manifest.name)
            // curseforge() is called again here, so the factory may run twice per plan when the
            // default resolver is used.
            val plan = this.curseforge().plan(cfPack, bound)
            // Every CurseForge download must also pass this planner's host check.
            plan.downloads.forEach { download ->
                if (!curseforgeUrlAllowed(download.url)) {
                    // CurseForge downloads must pass the CurseForge predicate itself, not just the
                    // combined host rule.
                    fail(EnzpackStrings.disallowedHost, download.path, UrlRules.hostOf(download.url) ?: download.url)
                }
            }
            downloads += plan.downloads
            manual = plan.manual
        }

        // The loader version here is the converted one from the top of plan(), not the raw
        // manifest value.
        return ModpackPlan(
            name = manifest.name,
            version = manifest.version,
            minecraftVersion = manifest.minecraftVersion,
            loader = manifest.loader,
            loaderVersion = loaderVersion,
            downloads = downloads,
            manual = manual,
            // Embedded files are written through [embedded], not copied.
            overridePrefixes = emptyList(),
            optionalFiles = OptionalFiles.ENABLED,
            rules = rules,
            embedded = if (embedded.isEmpty()) {
                // With no client embedded files, the writer returns an empty list and never reads
                // the archive.
                object : EmbeddedFiles {
                    override suspend fun writeInto(gameDir: Path): List<String> = emptyList()
                }
            } else {
                object : EmbeddedFiles {
                    /**
                     * The closure keeps the pack and the filtered list, and writing waits until
                     * the installer calls writeInto with the game directory.
                     */
                    override suspend fun writeInto(gameDir: Path): List<String> = writeStored(pack, embedded, gameDir)
                }
            },
            icon = pack.icon,
            memoryMb = manifest.memoryMb,
        )
    }

    companion object {
        /**
         * The pattern is anchored and lowercase only, so callers lowercase the value before
         * matching.
         */
        private val HEX40 = Regex("^[0-9a-f]{40}$")

        /**
         * The return type Nothing lets fail be used on the right of ?: and in place of a value.
         */
        private fun fail(text: Tr, vararg args: Any): Nothing =
            throw EnzpackException(UiText.of(text, *args))

        /**
         * Writes each blob once, to the first path that uses it; further paths of the same blob
         * are copied from that file. Each path goes through [Enzpack.target].
         */
        suspend fun writeStored(pack: EnzpackFile, files: List<EnzEmbedded>, gameDir: Path): List<String> {
            // groupBy keeps manifest order inside each group, so targets[0] is the first manifest
            // entry that uses a blob.
            val byBlob = files.groupBy { entry -> entry.blob }
            val written = ArrayList<String>()
            withContext(Dispatchers.IO) {
                // Blobs that no client entry refers to are skipped by returning from the callback.
                Enzpack.readBlobs(pack) { index, _, fileData ->
                    val targets = byBlob[index] ?: return@readBlobs
                    val file = targets[0]
                    // The primary path goes through Enzpack.target, the same resolution used again
                    // for the copy source below.
                    val target = Enzpack.target(gameDir, file.path)
                    Enzpack.writeNew(target, fileData)
                    written += file.path
                }
                // Secondary targets are copied from the first written file instead of reading the
                // archive again.
                byBlob.values.forEach { targets ->
                    val source = Enzpack.target(gameDir, targets[0].path)
                    targets.drop(1).forEach { other ->
                        val target = Enzpack.target(gameDir, other.path)
                        // Parent directories are created first. Files.copy is called without
                        // options, so it throws if the target already exists.
                        Files.createDirectories(target.parent)
                        Files.copy(source, target)
                        written += other.path
                    }
                }
            }
            // Primary paths appear in blob read order, followed by every copied path.
            return written
        }

        /** Counts of the client entries, for display without creating an instance. */
        fun summary(pack: EnzpackFile): EnzpackSummary {
            val manifest = pack.manifest
            // This is the same bit-2 client rule that forClient uses in plan().
            val client = { flags: Int -> (flags and 2) == 0 }
            // referenced adds the Modrinth and CurseForge client entries, and stored counts the
            // embedded ones. For example, 3 Modrinth, 2 CurseForge and 4 files give 5 and 4.
            val remote = manifest.modrinth.count { entry -> client(entry.flags) } +
                manifest.curseforge.count { entry -> client(entry.flags) }
            val files = manifest.files.count { entry -> client(entry.flags) }
            return EnzpackSummary(
                referenced = remote,
                stored = files,
                loaderVersion = manifest.loaderVersion
                    ?.let { Mrpack.launcherLoaderVersion(manifest.loader, manifest.minecraftVersion, it) },
            )
        }
    }
}
