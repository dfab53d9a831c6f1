package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.modrinth.ProjectVersion

/**
 * Une version publiée d'un modpack, normalisée depuis une source amont.
 *
 * Deux origines possibles : Modrinth (via [PackVersions.ofModrinth]) ou
 * CurseForge (via [PackVersions.ofCurseForge]).
 *
 *  - le `channel` normalisé départage `stable`, `beta` et `alpha` de
 *    façon homogène d'un catalogue à l'autre ;
 *  - la date `published` est en epoch ms : c'est le `datePublished` Modrinth,
 *    le `fileDate` CurseForge.
 */
data class PackVersion(
    /**
     * Identifiant de la version dans sa source : l'`id` de la version
     * Modrinth, ou l'`id` du fichier CurseForge (converti en chaîne).
     */
    val id: String,
    /** Numéro affichable (`ProjectVersion.versionNumber`, `CfFile.displayName`). */
    val number: String,
    /** Channel normalisé. */
    val channel: ReleaseChannel,
    /** Epoch ms de publication, `null` si la date n'a pas pu être lue. */
    val published: Long?,
    /** Versions de Minecraft ciblées — sert à ne proposer que des mises à jour compatibles. */
    val gameVersions: List<String>,
    /** Changelog publié par la source, si elle en fournit un (Modrinth oui, CurseForge non). */
    val changelog: String? = null,
    /** La version Modrinth d'origine, si la version vient de Modrinth. */
    val modrinth: ProjectVersion? = null,
    /** Le fichier CurseForge d'origine, si la version vient de CurseForge. */
    val curseforge: CfFile? = null,
)
