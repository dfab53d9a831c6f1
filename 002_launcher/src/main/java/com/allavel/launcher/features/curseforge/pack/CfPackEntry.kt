package com.allavel.launcher.features.curseforge.pack

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.CurseForgeSource
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.features.modpacks.install.PlannedIdentity

/**
 * Un fichier du `manifest.json` et sa résolution via l'API Core; `mod` vaut `null` quand le projet
 * n'est pas connu.
 */
data class CfPackEntry(
    val manifest: CfManifestFile,
    val file: CfFile,
    val mod: CfMod?,
    /** Chemin à l'intérieur du paquet où le fichier atterrit. */
    val relativePath: String,
) {
    /**
     * Uses the project name when it is known and not blank, then the file's display name, then its
     * file name. An unknown project falls through to the file's names, so the title is blank only
     * when all three are blank.
     */
    val title: String get() = mod?.name?.takeIf(String::isNotBlank) ?: file.displayName.ifBlank { file.fileName }

    /** Téléchargeable directement: l'URL existe et fait partie des adresses autorisées. */
    val downloadable: Boolean get() = file.downloadUrl != null && CurseForgeCompat.isAllowedDownload(file.downloadUrl)

    /** Page web du fichier. */
    val websiteUrl: String get() = CurseForgeCompat.fileUrl(mod ?: CfMod(file.modId), file.id)

    /** Référence CurseForge du fichier (fichier + projet). */
    val identity: PlannedIdentity get() = PlannedIdentity(ContentProvider.CURSEFORGE, CurseForgeSource.refOf(file, mod))
}
