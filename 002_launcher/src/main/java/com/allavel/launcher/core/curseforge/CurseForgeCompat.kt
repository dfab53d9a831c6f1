package com.allavel.launcher.core.curseforge

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.CurseForgeSource
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.UrlRules
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/**
 * Compatibility / policy logic for CurseForge: loader tags, compatibility matching against an
 * [Instance], CDN download allow-listing, website/file URL building, and download-request
 * construction.
 */
object CurseForgeCompat {

    /** CurseForge `classId` for data packs. */
    const val DATA_PACKS_CLASS = 6945

    /** The [CfLoader] for a [LoaderType], or null when CurseForge has no compatible loader. */
    fun loaderOf(loader: LoaderType): CfLoader? = loader.curseForgeTag?.let(CfLoader::byTag)

    /**
     * The set of CurseForge mod loaders that content compatible with [loader] may carry, built from
     * the loader's compatible ids.
     */
    fun accepted(loader: LoaderType): Set<CfLoader> =
        loader.compatibleIds.mapNotNull { LoaderType.byId(it)?.let(::loaderOf) }.toSet()

    /** The mod loaders a [CfFile] declares (from its `gameVersions` tags). */
    fun fileLoaders(file: CfFile): Set<CfLoader> =
        file.gameVersions.mapNotNullTo(HashSet(), CfLoader::byTag)

    /**
     * Whether [file] can be installed into [instance] for the given [type].
     *
     * - All types require the Minecraft version to be listed.
     * - Mods: the loader must match - a file declaring loaders must be compatible with the instance;
     *   a file declaring none is assumed Forge.
     * - Shaders: any non-Vanilla loader.
     * - Resource packs: loader-independent.
     * - Modpacks and data packs are never compatible.
     */
    fun isCompatible(file: CfFile, instance: Instance, type: ProjectType): Boolean {
        // This check runs before the type switch, so every type needs its exact Minecraft version
        // listed in the file's tags, resource packs included.
        if (instance.minecraftVersion !in file.gameVersions) return false
        return when (type) {
            ProjectType.MOD -> {
                val declared = fileLoaders(file)
                // A mod file that declares no loader tags is accepted only by Forge instances,
                // never by loaders that merely list Forge as compatible.
                if (declared.isEmpty()) instance.loader == LoaderType.FORGE
                else declared.any { it in accepted(instance.loader) }
            }
            ProjectType.SHADER -> instance.loader != LoaderType.VANILLA
            ProjectType.RESOURCE_PACK -> true
            ProjectType.MODPACK, ProjectType.DATA_PACK -> false
        }
    }

    /** Same compatibility rules as [isCompatible], but evaluated against a [CfFileIndex]. */
    fun indexMatches(index: CfFileIndex, instance: Instance, type: ProjectType): Boolean {
        if (index.gameVersion != instance.minecraftVersion) return false
        return when (type) {
            ProjectType.MOD -> {
                val loader = CfLoader.byId(index.modLoader)
                // An index whose modLoader id is not a known CfLoader gets the same Forge-only
                // rule as a file declaring no loaders, keeping this in step with isCompatible.
                if (loader == null) instance.loader == LoaderType.FORGE
                else loader in accepted(instance.loader)
            }
            ProjectType.SHADER -> instance.loader != LoaderType.VANILLA
            ProjectType.RESOURCE_PACK -> true
            ProjectType.MODPACK, ProjectType.DATA_PACK -> false
        }
    }

    /**
     * The best [CfFileIndex] of [mod] compatible with [instance] and [type], preferring the
     * highest file id with the [ReleaseChannel] fall-through; null if none.
     */
    fun bestIndex(mod: CfMod, instance: Instance, type: ProjectType): CfFileIndex? {
        val matching = mod.latestFilesIndexes.filter { indexMatches(it, instance, type) }
        // Sorting by descending file id first means that, within whichever channel wins, the
        // newest matching file is returned.
        return ReleaseChannel.preferred(matching.sortedByDescending { it.fileId }) {
            CurseForgeSource.channelOf(it.releaseType)
        }
    }

    /** Preferred [files] entry using the [ReleaseChannel] fall-through, highest id first. */
    fun preferred(files: List<CfFile>): CfFile? =
        ReleaseChannel.preferred(files.sortedByDescending { it.id }) {
            CurseForgeSource.channelOf(it.releaseType)
        }

    /** Release-type name (`"release"`/`"beta"`/`"alpha"`) for a CurseForge release type. */
    fun releaseTypeName(releaseType: Int): String = when (releaseType) {
        // Any value other than 2 or 3, including unknown future types, is reported as "release".
        2 -> "beta"
        3 -> "alpha"
        else -> "release"
    }

    /**
     * Whether [url] (with spaces percent-encoded) is an HTTPS URL on a `forgecdn.net` host. Hosts
     * are matched by exact name or a subdomain so a look-alike domain such as
     * `forgecdn.net.attacker.com` is rejected.
     */
    fun isAllowedDownload(url: String?): Boolean =
        UrlRules.isHttpsOnHosts(url?.replace(" ", "%20")) { host ->
            host == "forgecdn.net" || host.endsWith(".forgecdn.net")
        }

    /** The CDN download URL for [file], with spaces percent-encoded. */
    fun cdnUrl(file: CfFile): String? = file.downloadUrl?.replace(" ", "%20")

    /**
     * The store page for [mod], preferring its listed `websiteUrl` when it is on a CurseForge host
     * (trailing `/` trimmed) and falling back to `https://www.curseforge.com/minecraft/<segment>/<slug>`,
     * using the mod id when the slug is blank.
     */
    fun websiteUrl(mod: CfMod): String {
        val listed = mod.links.websiteUrl?.takeIf(::isCurseForgeSite)
        // The trailing slash is trimmed so fileUrl yields ".../slug/files/42" rather than
        // ".../slug//files/42".
        if (listed != null) return listed.trimEnd('/')
        val cc = CfClass.byId(mod.classId)
        // An unknown or missing class id falls back to the mods segment.
        val segment = cc?.websiteSegment ?: CfClass.MODS.websiteSegment
        // A blank slug falls back to the numeric id, so mod 12345 becomes
        // ".../minecraft/<segment>/12345".
        val slug = mod.slug.ifBlank { mod.id.toString() }
        return "https://www.curseforge.com/minecraft/$segment/$slug"
    }

    /** The store page for a single version [fileId] of [mod] (`<website>/files/<id>`). */
    fun fileUrl(mod: CfMod, fileId: Int): String = "${websiteUrl(mod)}/files/$fileId"

    /** Whether [url] is an HTTPS URL on a `curseforge.com` host (exact or subdomain). */
    fun isCurseForgeSite(url: String): Boolean =
        UrlRules.isHttpsOnHosts(url) { host -> host == "curseforge.com" || host.endsWith(".curseforge.com") }

    /**
     * Builds a host-validated [DownloadRequest] for [file] into [target], bound to its SHA-1.
     *
     * @throws IllegalStateException if the file has no download URL.
     * @throws UserFacingException if the URL host is not allow-listed or the file has no SHA-1.
     */
    fun downloadRequest(file: CfFile, target: Path): DownloadRequest {
        // The URL is space-encoded here, so the host check and the DownloadRequest both use the
        // same encoded string.
        val url = cdnUrl(file)
            ?: error("No download URL for file ${file.id}")
        // The host is validated before the SHA-1, so a file failing both reports the disallowed
        // host.
        if (!isAllowedDownload(url)) {
            // When no host can be parsed, the whole URL is shown instead.
            throw UserFacingException(
                UiText.of(CurseForgeApiStrings.disallowedHost, file.fileName, UrlRules.hostOf(url) ?: url),
            )
        }
        // Files without a SHA-1 are refused rather than downloaded unverified.
        val sha1 = file.sha1
            ?: throw UserFacingException(UiText.of(CurseForgeApiStrings.missingSha1, file.fileName))
        // A zero or negative fileLength is passed as null, leaving the size unchecked.
        return DownloadRequest(
            url = url,
            target = target,
            expectedChecksum = Checksum.sha1(sha1),
            expectedSizeBytes = file.fileLength?.takeIf { it > 0 },
        )
    }

    /**
     * Picks the container folder for content of the given [classId] (a [CfClass] id, or
     * [DATA_PACKS_CLASS]) whose file is [fileName].
     */
    fun folderFor(classId: Int?, fileName: String): String {
        // Data packs are checked first because this class id is not a CfClass entry.
        if (classId == DATA_PACKS_CLASS) return "datapacks"
        // An unknown kind is a resource pack unless it is a jar or has no class id.
        val kind = CfClass.byId(classId)?.type?.let(ContentKind::of)
            ?: if (!fileName.endsWith(".jar", ignoreCase = true) && classId != null) ContentKind.RESOURCE_PACKS
            else ContentKind.MODS
        return kind.folder
    }
}
