package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.i18n.UiText

/**
 * Tilbud om å installere Iris: [items] er planen, [error] en eventuell feil.
 */
data class IrisOffer(val items: List<PlanItem>, val error: UiText? = null) {
    /** Første ikke-avhengighet som «prosjekt versjon», ellers «Iris». */
    val title: String
        get() = items.firstOrNull { !it.dependency }?.candidate?.let { "${it.projectTitle} ${it.versionNumber}" }
            ?: "Iris"
}
