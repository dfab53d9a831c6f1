package com.allavel.launcher.features.modtools.search

import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.i18n.UiText

/**
 * Résultats chargés pour une recherche, côté Modrinth ([modrinth]) et
 * CurseForge ([curseforge]). Porte l'offset, le total et l'état de
 * chargement. [error] signale un échec, [disabled] coupe le chargement
 * des pages suivantes.
 */
data class ProviderFeed(
    val modrinth: List<SearchHit> = emptyList(),
    val curseforge: List<CfMod> = emptyList(),
    val offset: Int = 0,
    /** total réel du backend, sert à savoir si [offset] a atteint la fin. null tant qu'on n'a pas la 1re réponse. */
    val total: Int? = null,
    val loading: Boolean = false,
    val error: UiText? = null,
    val disabled: Boolean = false,
) {
    /** nombre de résultats chargés, toutes sources confondues. */
    val size: Int get() = modrinth.size + curseforge.size

    /** [offset] a atteint le [total] annoncé par le backend : plus rien à charger. */
    val exhausted: Boolean get() = total != null && offset >= total

    /** faut-il déclencher le chargement automatique de la page suivante (au scroll) ? */
    val hasMore: Boolean get() = !exhausted && error == null && !disabled
}
