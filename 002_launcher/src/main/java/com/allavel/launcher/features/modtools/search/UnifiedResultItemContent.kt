package com.allavel.launcher.features.modtools.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.allavel.launcher.content.InstalledState
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** Cuerpo de cada item de los `items()` del catálogo: UnifiedCard con su estado de instalación.
 *  Corre bajo el [LazyItemScope] de `items()`. */
private class UnifiedResultItemContent(
    private val items: List<UnifiedHit>,
    private val context: FeatureContext,
    private val model: UnifiedSearchModel,
    private val stateOf: (UnifiedHit) -> InstalledState,
    private val openContent: () -> Unit,
    private val badgeInstance: Instance?,
    private val featureId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index lies outside items.
        val hit = items[index]
        // The search type comes from model.query and the install state from stateOf. A null
        // badgeInstance passes a null name. Opening goes through open with featureId.
        UnifiedCard(
            context, hit, model.query.type, stateOf(hit), openContent,
            badgeInstance?.name, { open(context, hit, model, featureId) },
        )
    }
}
