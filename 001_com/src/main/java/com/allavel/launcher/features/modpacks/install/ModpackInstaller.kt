package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.ChecksumMismatchException
import com.allavel.launcher.core.net.DownloadException
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.SafeImages
import com.allavel.launcher.core.net.UrlRules
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.UnsafeArchiveEntryException
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.ModpackOrigin
import com.allavel.launcher.instances.NewInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import kotlin.io.path.deleteIfExists

/**
 * Turns a pack archive into a new [InstanceManager] instance. The per-format work is
 * resolved by [ModpackFormat.plan]; the installer then checks the plan, asks for
 * [ManualStep] files, downloads into the game dir (the created instance is removed on
 * failure), extracts overrides and applies the launch-memory hint and the icon. Only the
 * finished instance is returned.
 */
class ModpackInstaller(
    private val downloader: Downloader,
    private val instances: InstanceManager,
    private val content: InstanceContent,
    private val workDir: Path,
    /** Bytes fetch for URL icons. */
    private val images: suspend (String) -> ByteArray? = { null },
) {
    private val log = LoggerFactory.getLogger(ModpackInstaller::class.java)

    /**
     * Installs [archive] as a new instance.
     *
     * @param name overrides the pack's display name; null/blank keeps it.
     * @param iconUrl published pack logo, applied best-effort (no icon on failure).
     * @throws ModpackException for pack-content problems (typed user messages).
     */
    suspend fun install(
        archive: Path,
        format: ModpackFormat,
        name: String? = null,
        iconUrl: String? = null,
        origin: ModpackOrigin? = null,
        onStage: (ModpackStage) -> Unit = {},
    ): Instance {
        // 1. Resolve and validate the plan.
        onStage(ModpackStage.Reading)
        val plan = format.plan(archive, onStage)
        // Validation runs before the manual step, so the user is never asked for files of a pack
        // that would be rejected.
        check(plan)
        // 2. Manual files are resolved before any instance is created.
        val manual = plan.manual
        // Manual files are asked for and hash-checked before any instance exists, so a refused or
        // bad file leaves nothing to clean up. Hashing reads whole files, hence the IO dispatcher.
        val resolution =
            if (manual == null) ManualResolution.NONE
            else manual.ask().also { withContext(Dispatchers.IO) { verify(manual, it) } }
        // 3. Install into a fresh instance; any failure past this point removes it.
        val instance =
            instances.create(
                NewInstance(
                    name = name?.takeIf { it.isNotBlank() } ?: plan.name,
                    minecraftVersion = plan.minecraftVersion,
                    loader = plan.loader,
                    loaderVersion = plan.loaderVersion,
                    icon = "cube",
                    allavelClient = false,
                )
            )
        // Everything from here on, cancellation included, ends with the new instance deleted.
        try {
            installInto(instance, archive, plan, resolution, onStage)
            // Record the origin (update source) only now that the pack actually installed.
            origin?.let { o ->
                instances.update(instance.id) { it.copy(modpack = o.copy(installedAt = System.currentTimeMillis())) }
            }
            // Launch-memory hint, applied only when it lies within MEMORY_HINT_RANGE.
            plan.memoryMb
                ?.takeIf { it in MEMORY_HINT_RANGE }
                ?.let { mb -> instances.update(instance.id) { it.copy(settings = it.settings.copy(maxMemoryMb = mb)) } }
            when {
                // A URL icon wins over the bundled one; if the URL fetch fails there is no
                // fallback to the bundled icon.
                iconUrl != null -> applyIcon(instance.id, iconUrl)
                plan.icon != null -> applyIconBytes(instance.id, plan.icon)
            }
            log.info(
                "Installed modpack {} {} as instance {} ({} files, {} manual, {} skipped)",
                plan.name,
                plan.version,
                instance.id,
                plan.downloads.size,
                resolution.provided.size,
                resolution.skipped.size,
            )
            // Re-read so the returned instance carries the origin, memory and icon updates made
            // above.
            return instances.require(instance.id)
        } catch (e: Throwable) {
            // Non-cancellable delete so a cancelled scope still removes the instance;
            // cancellation is rethrown without logging.
            withContext(NonCancellable) { runCatching { instances.delete(instance.id) } }
            if (e is CancellationException) throw e
            log.warn("Modpack install failed; removed instance {}", instance.id, e)
            throw e
        }
    }

    /**
     * Downloads the pack archive described by [request] and installs it.
     * The temporary archive is removed afterwards.
     */
    suspend fun installDownloaded(
        request: (Path) -> DownloadRequest,
        format: ModpackFormat,
        name: String?,
        iconUrl: String?,
        origin: ModpackOrigin? = null,
        onStage: (ModpackStage) -> Unit = {},
    ): Instance {
        // A random file name keeps concurrent pack downloads from sharing one target.
        val download = request(workDir.resolve("pack-${UUID.randomUUID()}.zip"))
        try {
            downloader.downloadAll(listOf(download)) { progress ->
                onStage(ModpackStage.DownloadingPack(progress.downloadedBytes, download.size))
            }
            return install(download.target, format, name, iconUrl, origin, onStage)
        } finally {
            // Runs even when cancelled; install has finished with the archive by the time it
            // returns.
            withContext(NonCancellable + Dispatchers.IO) { download.target.deleteIfExists() }
        }
    }

    // ---- Plan validation ------------------------------------------------------------

    internal fun check(plan: ModpackPlan) {
        val rules = plan.rules
        // Version ids must be safe before anything composes paths from them.
        for ((displayName, version) in
            listOfNotNull(
                "Minecraft" to plan.minecraftVersion,
                plan.loaderVersion?.let { plan.loader.displayName to it },
            )) {
            // The loader version is only checked when the plan has one. The echoed id is cut to 80
            // characters to keep the message short.
            if (!ModpackPlan.isSafeVersionId(version)) {
                throw ModpackException(UiText.of(ModpacksStrings.badVersion, displayName, version.take(80)))
            }
        }
        for (d in plan.downloads) {
            if (!SafePaths.isSafeRelativePath(d.path)) rules.fail(rules.unsafePath, d.path)
            if (!rules.hostAllowed(d.url)) {
                // Falls back to the whole URL when no host can be parsed from it.
                rules.fail(rules.disallowedHost, d.path, UrlRules.hostOf(d.url) ?: d.url)
            }
        }
        // Manual paths are checked here, before the user is asked for the files.
        plan.manual?.files?.forEach { f ->
            if (!SafePaths.isSafeRelativePath(f.path)) rules.fail(rules.unsafePath, f.path)
        }
    }

    /** Required manual files must be present; every provided file must be hash-verified. */
    internal fun verify(step: ManualStep, resolution: ManualResolution) {
        val missing =
            step.files.count {
                // A required file counts as missing when it is skipped, even if a path was also
                // provided for it.
                it.required && (it.id in resolution.skipped || it.id !in resolution.provided)
            }
        if (missing > 0) throw ModpackException(UiText.of(step.missingRequired, missing))
        // Skipped files are never hash-checked or moved, even when a path was provided for them.
        step.files.filter { it.id !in resolution.skipped }.forEach { file ->
            val path =
                resolution.provided[file.id] ?: return@forEach // not provided
            // A provided file without a published SHA-1 is rejected rather than accepted
            // unverified.
            val sha1 =
                file.sha1
                    ?: throw ModpackException(UiText.of(step.missingSha1, file.fileName))
            if (!Checksum("SHA-1", sha1).matches(path)) {
                throw ModpackException(UiText.of(step.mismatch, path.fileName.toString()))
            }
        }
    }

    // ---- Install into the instance ----------------------------------------------------

    private suspend fun installInto(
        instance: Instance,
        archive: Path,
        plan: ModpackPlan,
        resolution: ManualResolution,
        onStage: (ModpackStage) -> Unit,
    ) {
        val gameDir = instances.gameDir(instance.id)

        // Downloads, each target resolved safely inside the game dir.
        val requests =
            plan.downloads.map { d ->
                DownloadRequest(
                    url = d.url,
                    target = Archives.safeResolve(gameDir, plan.targetPath(d.path, d.optional)),
                    checksums = d.checksums,
                    size = d.size,
                )
            }
        try {
            downloader.downloadAll(requests) { onStage(ModpackStage.Downloading(it)) }
        } catch (e: DownloadException) {
            // A checksum mismatch on a pack file gets a typed message.
            val mismatch = e.cause as? ChecksumMismatchException ?: throw e
            // The failed URL is mapped back to its pack path for the message; with no match the
            // original exception is rethrown.
            plan.downloads.firstOrNull { it.url == e.url }?.path?.let {
                plan.rules.fail(plan.rules.hashMismatch, it, mismatch.algorithm ?: "SHA-1")
            }
            throw e
        }

        withContext(Dispatchers.IO) {
            // Manual-step files go where the pack wants them.
            for (file in plan.manual?.files.orEmpty()) {
                if (file.id in resolution.skipped) continue
                val src = resolution.provided[file.id] ?: continue
                // A non-required manual file is placed as an optional target.
                val target = Archives.safeResolve(gameDir, plan.targetPath(file.path, !file.required))
                Files.createDirectories(target.parent)
                // The provided file is moved, not copied, and replaces any file already at that
                // path, including one just downloaded.
                Files.move(src, target, StandardCopyOption.REPLACE_EXISTING)
            }

            // Overrides: the pack's embedded files (.enzpack), else the archive's override folders.
            onStage(ModpackStage.Extracting)
            val extracted = plan.embedded?.writeInto(gameDir) ?: extractOverrides(archive, gameDir, plan.overridePrefixes, plan.rules)
            log.debug("Extracted {} override entries", extracted.size)
            // The record of what the pack wrote, which its updates diff against.
            val placed = plan.manual?.files.orEmpty().filter { it.id in resolution.provided && it.id !in resolution.skipped }
            PackManifest.write(gameDir, PackManifest.of(plan, placed, extracted, gameDir))
        }
    }

    /** Fetches [url], re-encodes it as PNG after a bounded decode ([ICON_MAX_PIXELS]) and
     *  hands the file to InstanceManager.setCustomIcon. Any fetch or decode failure just
     *  means no icon. */
    private suspend fun applyIcon(
        instanceId: String,
        url: String,
    ) {
        applyIcon(instanceId, url) { images(url) }
    }

    private suspend fun applyIconBytes(
        instanceId: String,
        bytes: ByteArray,
    ) {
        applyIcon(instanceId, "pack icon") { bytes }
    }

    private suspend fun applyIcon(
        instanceId: String,
        source: String,
        fetch: suspend () -> ByteArray?,
    ) {
        val png =
            try {
                // The decode is capped at ICON_MAX_PIXELS, 1024 × 1024 = 1,048,576 pixels. A null
                // from fetch, decode or encode means no icon.
                fetch()?.let { raw ->
                    SafeImages.decodeSkia(raw, ICON_MAX_PIXELS)?.use { img ->
                        img.encodeToData(EncodedImageFormat.PNG)?.bytes
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must not be swallowed as an unusable icon.
                throw e
            } catch (e: Exception) {
                log.debug("Icon {} not usable: {}", source, e.toString())
                null
            } ?: return
        withContext(Dispatchers.IO) {
            // workDir may not exist yet when no pack download went through it.
            Files.createDirectories(workDir)
            val tmp = workDir.resolve("icon-${UUID.randomUUID()}.png")
            try {
                Files.write(tmp, png)
                // A failure to set the icon is ignored; the temporary PNG is removed either way.
                runCatching { instances.setCustomIcon(instanceId, tmp) }
            } finally {
                Files.deleteIfExists(tmp)
            }
        }
    }

    companion object {
        /** Pixel cap for decoding pack icons. */
        private const val ICON_MAX_PIXELS = 1024L * 1024

        /**
         * Copies override entries of [prefixes] (first match wins) from [archive] into
         * [gameDir], after running each matching entry past [PackPaths.touchesLauncherDir]
         * before anything is written.
         */
        fun extractOverrides(
            archive: Path,
            gameDir: Path,
            prefixes: List<String>,
            rules: PlanRules,
        ): List<String> {
            // Every matching entry is checked before extraction starts, so a pack that reaches
            // into a launcher directory fails with nothing written to the game dir.
            ZipFile(archive.toFile()).use { zip ->
                for (e in zip.entries()) {
                    // Only the first matching prefix is stripped, so prefix order decides which
                    // relative path is checked.
                    val prefix = prefixes.firstOrNull { e.name.startsWith(it) } ?: continue
                    if (PackPaths.touchesLauncherDir(e.name.removePrefix(prefix))) {
                        rules.fail(rules.unsafePath, e.name)
                    }
                }
            }
            return try {
                // An unsafe entry found during extraction is reported with the same typed
                // unsafe-path message as the pre-scan.
                Archives.extractPrefixed(archive, gameDir, prefixes)
            } catch (e: UnsafeArchiveEntryException) {
                rules.fail(rules.unsafePath, e.entryName)
            }
        }

        /** Range (MB) within which a pack's memory hint is applied. */
        private val MEMORY_HINT_RANGE = 512..65536
    }
}
