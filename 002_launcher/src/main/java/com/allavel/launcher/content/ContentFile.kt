package com.allavel.launcher.content

import java.nio.file.Path

/** Un fichier de contenu posé dans une instance. */
data class ContentFile(
    val kind: ContentKind,
    val path: Path,            // chemin du fichier
    val baseName: String,      // nom de base servant de clé dans le lock
    val enabled: Boolean,
    val size: Long,
    val sha1: String?,         // SHA-1 du fichier, s'il est connu
    val sha512: String? = null,
    val link: Boolean = false,
    /** Identités du fichier chez les fournisseurs de contenu. */
    val identity: ContentIdentity? = null,
    /** Empreinte du fichier, si elle a pu être calculée. */
    val fingerprint: Long? = null,
) {
    /** Référence Modrinth du fichier, s'il est identifié. */
    val match: ProviderRef? get() = identity?.modrinth

    /** Référence CurseForge du fichier, s'il est identifié. */
    val curseforge: ProviderRef? get() = identity?.curseforge

    /** Référence du fichier chez le fournisseur donné. */
    fun ref(provider: ContentProvider): ProviderRef? = identity?.ref(provider)

    /** Nom de fichier tel qu'affiché (« sodium-0.5.8.jar »). */
    val fileName: String get() = path.fileName.toString()

    /** Clé d'adressage dans le lock : `mods/sodium.jar`, etc. */
    val lockKey: String get() = "${kind.folder}/$baseName"

    /** Nom d'affichage : titre Modrinth si identifié, sinon nom de fichier débarrassé de l'extension. */
    val displayName: String
        get() = match?.title?.takeIf { it.isNotBlank() } ?: baseName.substringBeforeLast('.')
}
