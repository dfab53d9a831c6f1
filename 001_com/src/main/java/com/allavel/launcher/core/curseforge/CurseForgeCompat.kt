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
 * The CurseForge-specific rules for fitting content to an instance and
 * placing files onto disk.
 *
 *   - Compatibility is two facts: the Minecraft version the file lists
 *     ([CfFile.gameVersions] holds it among loader tags) and whether a
 *     recognised loader tag appears among them.
 *   - Channels are an integer, mapped onto the shared [ReleaseChannel]
 *     via [CurseForgeSource.channelOf].
 *   - Download URLs may carry spaces and may be null.
 */
object CurseForgeCompat {
    /** Class id of the Data Packs section; its files go to the datapacks folder. */
    const val DATA_PACKS_CLASS = 6945

    /** The CurseForge tag for an instance's loader, or null when there is none. */
    fun loaderOf(loader: LoaderType): CfLoader? {
        return loader.curseForgeTag?.let { CfLoader.byTag(it) }
    }

    /**
     * The loaders an instance's loader accepts, from its compatible ids.
     * Unknown ids contribute nothing.
     */
    fun accepted(loader: LoaderType): Set<CfLoader> =
        loader.compatibleIds.mapNotNullTo(mutableSetOf()) { id -> LoaderType.byId(id)?.let(::loaderOf) }

    /**
     * Loader tags a file lists, understood. Tags this model does not
     * know are dropped; the known ones decide the loader fact.
     */
    fun fileLoaders(file: CfFile): Set<CfLoader> =
        file.gameVersions.mapNotNullTo(HashSet(), CfLoader::byTag)

    fun isCompatible(file: CfFile, instance: Instance, type: ProjectType): Boolean {
        // The version check runs first because gameVersions mixes version strings with loader
        // tags, so membership alone shows the version is listed.
        if (instance.minecraftVersion !in file.gameVersions) return false
        return when (type) {
            // A file with no recognised loader tag counts as Forge and
            // fits only a Forge instance.
            ProjectType.MOD -> {
                val loaders = fileLoaders(file)
                // No recognised loader tag means the file is taken as Forge, so only a Forge
                // instance accepts it.
                if (loaders.isEmpty()) instance.loader == LoaderType.FORGE
                else loaders.any { it in accepted(instance.loader) }
            }
            // Shaders need a loader; a vanilla instance takes none.
            ProjectType.SHADER -> instance.loader != LoaderType.VANILLA
            ProjectType.RESOURCE_PACK -> true
            // Modpacks and data packs are not offered here.
            ProjectType.MODPACK,
            ProjectType.DATA_PACK,
            -> false
        }
    }

    /** Whether an index entry fits, without the full file list. */
    fun indexMatches(index: CfFileIndex, instance: Instance, type: ProjectType): Boolean {
        if (index.gameVersion != instance.minecraftVersion) return false
        return when (type) {
            ProjectType.MOD -> {
                // An unknown modLoader id gets the same treatment as no tag, so only a Forge
                // instance accepts the entry.
                val loader = CfLoader.byId(index.modLoader)
                // Same untagged-⇒-Forge rule as [isCompatible].
                if (loader == null) instance.loader == LoaderType.FORGE
                else loader in accepted(instance.loader)
            }
            ProjectType.SHADER -> instance.loader != LoaderType.VANILLA
            ProjectType.RESOURCE_PACK -> true
            ProjectType.MODPACK,
            ProjectType.DATA_PACK,
            -> false
        }
    }

    /**
     * The best fitting index entry for a search hit: fits the instance,
     * then the preferred release by the shared [ReleaseChannel] rule.
     */
    fun bestIndex(mod: CfMod, instance: Instance, type: ProjectType): CfFileIndex? {
        val matching = mod.latestFilesIndexes.filter { indexMatches(it, instance, type) }
        // Highest file id comes first, so the list handed to the shared channel rule runs from
        // newest to oldest.
        return ReleaseChannel.preferred(matching.sortedByDescending { it.fileId }) { CurseForgeSource.channelOf(it.releaseType) }
    }

    /** The best fitting file from a detail response, by the same policy. */
    fun preferred(files: List<CfFile>): CfFile? =
        ReleaseChannel.preferred(files.sortedByDescending { it.id }) { CurseForgeSource.channelOf(it.releaseType) }

    // ----- files -----

    /** Readable name of a CurseForge release type. */
    fun releaseTypeName(releaseType: Int): String = when (releaseType) {
        // Every other value, including 1 and unknown ones, reads as release.
        2 -> "beta"
        3 -> "alpha"
        else -> "release"
    }

    /** Policy for a CDN-returned URL: HTTPS on `forgecdn.net` or one of its subdomains. */
    fun isAllowedDownload(url: String?): Boolean =
        UrlRules.isHttpsOnHosts(url?.replace(" ", "%20")) { host ->
            host == "forgecdn.net" || host.endsWith(".forgecdn.net")
        }

    /** The file's CDN URL with spaces encoded, or null when the file has none. */
    fun cdnUrl(file: CfFile): String? = file.downloadUrl?.replace(" ", "%20")

    // ----- project URLs -----

    /**
     * Page URL, preferring the one the API itself reports when it is on
     * CurseForge's site and falling back to a section guess built from
     * the slug, or the id when the slug is blank.
     */
    fun websiteUrl(mod: CfMod): String {
        // The reported link is used only when it is HTTPS on curseforge.com. Its trailing slash is
        // trimmed so fileUrl yields ".../mods/x/files/12" rather than ".../mods/x//files/12".
        mod.links.websiteUrl?.takeIf(::isCurseForgeSite)?.let { return it.trimEnd('/') }
        val segment = CfClass.byId(mod.classId)?.websiteSegment ?: CfClass.MODS.websiteSegment
        // A blank slug falls back to the numeric id, so the path never ends in an empty segment.
        val name = mod.slug.ifBlank { mod.id.toString() }
        return "https://www.curseforge.com/minecraft/$segment/$name"
    }

    fun fileUrl(mod: CfMod, fileId: Int): String =
        websiteUrl(mod) + "/files/" + fileId

    /**
     * The leading dot in the suffix test keeps hosts like notcurseforge.com out.
     */
    fun isCurseForgeSite(url: String): Boolean =
        UrlRules.isHttpsOnHosts(url) { it == "curseforge.com" || it.endsWith(".curseforge.com") }

    // ----- download requests -----

    /** The GET request for a file's CDN URL, or a readable error. */
    fun downloadRequest(file: CfFile, target: Path): DownloadRequest {
        // A missing URL raises a plain IllegalStateException, unlike the readable errors for a
        // host or checksum problem below.
        val url = cdnUrl(file) ?: error("No download URL for file ${file.id}")
        // The URL is already encoded here, and encoding again finds no spaces, so the check sees
        // the same string.
        if (!isAllowedDownload(url)) {
            throw UserFacingException(UiText.of(CurseForgeApiStrings.disallowedHost, file.fileName, UrlRules.hostOf(url) ?: url))
        }
        // A file without a SHA-1 is refused rather than downloaded unverified.
        val sha1 = file.sha1 ?: throw UserFacingException(UiText.of(CurseForgeApiStrings.missingSha1, file.fileName))
        // A length of zero or less is passed as null, meaning no length check.
        return DownloadRequest(
            url = url,
            target = target,
            checksum = Checksum.sha1(sha1),
            size = file.fileLength.takeIf { it > 0 },
        )
    }

    /**
     * Folder for a file's class. Data Packs go to datapacks; otherwise
     * the class's content kind decides, and without one a `.jar` or a
     * file with no class is a mod, anything else a resource pack.
     */
    fun folderFor(classId: Int?, fileName: String): String = when (classId) {
        // This is matched before the class lookup, so the class's own kind never applies to data
        // packs.
        DATA_PACKS_CLASS -> "datapacks"
        else -> {
            // With no usable class kind, a file with no class is always a mod. A non-jar file with
            // a class is a resource pack.
            val kind = CfClass.byId(classId)?.type?.let(ContentKind::of)
                ?: if (!fileName.endsWith(".jar", ignoreCase = true) && classId != null) ContentKind.RESOURCE_PACKS
                else ContentKind.MODS
            kind.folder
        }
    }
}
