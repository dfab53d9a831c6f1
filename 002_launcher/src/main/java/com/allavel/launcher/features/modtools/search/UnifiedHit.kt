package com.allavel.launcher.features.modtools.search

import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.modrinth.SearchHit

/**
 * Un ítem unificado de catálogo. Guarda la entrada de Modrinth, la de CurseForge o ambas;
 * el dato de Modrinth tiene prioridad.
 */
data class UnifiedHit(val modrinth: SearchHit? = null, val curseforge: CfMod? = null) {
    /**
     * At least one source is required: key and title fall back to curseforge with !! when modrinth
     * is null, so a hit with neither would throw there.
     */
    init { require(modrinth != null || curseforge != null) }

    /** Clave estable y única (no colisiona entre fuentes). */
    val key: String get() = modrinth?.let { "m:${it.projectId}" } ?: "c:${curseforge!!.id}"

    /** Título a mostrar: Modrinth manda si existe (CurseForge es relleno). */
    val title: String get() = modrinth?.title ?: curseforge!!.name

    /** Autor: el de Modrinth; si no, el primero de CurseForge; si no, null. */
    val author: String? get() = modrinth?.author ?: curseforge?.authors?.firstOrNull()?.name

    /** Resumen: el de Modrinth manda si no viene vacío; si no, el de CurseForge; si no, vacío. */
    val description: String
        get() = modrinth?.description?.takeIf { it.isNotBlank() } ?: curseforge?.summary ?: ""

    /** Icono: el de Modrinth manda; si no, el de CurseForge; si no, null. */
    val iconUrl: String? get() = modrinth?.iconUrl ?: curseforge?.iconUrl

    /** Descargas sumadas entre las fuentes presentes. */
    val downloads: Long get() = (modrinth?.downloads ?: 0L) + (curseforge?.downloadCount ?: 0L)

    /** Epoch de actualización más reciente entre las fuentes presentes. */
    val updated: Long? get() = listOfNotNull(
        UnifiedFeed.epoch(modrinth?.dateModified),
        UnifiedFeed.epoch(curseforge?.dateModified),
    ).maxOrNull()

    /** Qué fuentes aportaron entrada. */
    val sources: Set<UnifiedSource> get() = buildSet {
        // buildSet keeps insertion order, so MODRINTH always comes before CURSEFORGE when both
        // sources are present.
        if (modrinth != null) add(UnifiedSource.MODRINTH)
        if (curseforge != null) add(UnifiedSource.CURSEFORGE)
    }
}
