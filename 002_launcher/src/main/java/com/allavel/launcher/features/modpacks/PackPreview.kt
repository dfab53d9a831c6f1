package com.allavel.launcher.features.modpacks

import com.allavel.launcher.features.modpacks.enzpack.EnzpackFile
import com.allavel.launcher.features.modpacks.enzpack.EnzpackPlanner
import com.allavel.launcher.features.modpacks.mrpack.ValidatedPack
import com.allavel.launcher.features.modpacks.share.ShareInfo
import com.allavel.launcher.game.loaders.LoaderType

/**
 * Preview of a modpack regardless of its format (`.mrpack` or `.enzpack`).
 *
 * The shape is the union of what the two formats can tell: name, version, target
 * Minecraft/loader and file counts; stored files only exist in an `.enzpack`.
 *
 * @property summary optional short description (null if the pack does not provide one).
 * @property files total number of files in the pack.
 * @property downloads client-side files to download (`.mrpack`: client files; `.enzpack`: referenced files).
 * @property stored files stored inside the `.enzpack` (always 0 for `.mrpack`).
 * @property enzpack `true` if the pack is an `.enzpack`.
 * @property title title to show in the preview.
 * @property share sharing context, `null` when none applies.
 */
data class PackPreview(
    val name: String,
    val version: String,
    val summary: String?,
    val minecraftVersion: String,
    val loader: LoaderType,
    val loaderVersion: String?,
    val files: Int,
    val downloads: Int,
    val stored: Int,
    val enzpack: Boolean,
    val title: String,
    val share: ShareInfo? = null,
) {
    companion object {
        /**
         * For `.mrpack`, files counts every index entry while downloads counts only clientFiles,
         * so the two can differ; stored is always 0 here.
         */
        fun of(pack: ValidatedPack, title: String, share: ShareInfo? = null) = PackPreview(
            name = pack.index.name,
            version = pack.index.versionId,
            summary = pack.index.summary,
            minecraftVersion = pack.minecraftVersion,
            loader = pack.loader,
            loaderVersion = pack.loaderVersion,
            files = pack.index.files.size,
            downloads = pack.clientFiles.size,
            stored = 0,
            enzpack = false,
            title = title,
            share = share,
        )

        /**
         * Name, version, summary, Minecraft version and loader come from the manifest; only the
         * loader version is taken from the planner summary.
         */
        fun of(pack: EnzpackFile, title: String, share: ShareInfo? = null): PackPreview {
            val manifest = pack.manifest
            // Counts come from the planner summary: files is referenced plus stored, so files
            // minus downloads equals stored. For example, 40 referenced and 5 stored give 45
            // files.
            val summary = EnzpackPlanner.summary(pack)
            return PackPreview(
                name = manifest.name,
                version = manifest.version,
                summary = manifest.summary,
                minecraftVersion = manifest.minecraftVersion,
                loader = manifest.loader,
                loaderVersion = summary.loaderVersion,
                files = summary.referenced + summary.stored,
                downloads = summary.referenced,
                stored = summary.stored,
                enzpack = true,
                title = title,
                share = share,
            )
        }
    }
}
