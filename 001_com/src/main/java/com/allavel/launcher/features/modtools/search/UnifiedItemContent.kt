/*
 * Renders the row at an index of a lazy list as a UnifiedCard. It passes the hit, the model's
 * current type filter, the installed state and the badge instance's name. The open action is
 * remembered under context, hit, model and feature id, so recompositions reuse it until one of
 * these changes.
 */
package com.allavel.launcher.features.modtools.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.allavel.launcher.content.InstalledState
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

internal class UnifiedItemContent(
    private val items: List<UnifiedHit>,
    private val context: FeatureContext,
    private val model: UnifiedSearchModel,
    private val stateOf: (UnifiedHit) -> InstalledState?,
    private val openContent: () -> Unit,
    private val badgeInstance: Instance?,
    private val featureId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val hit = items[index]
        val typeFilter = model.query.type
        val installed = stateOf(hit)
        val onInstalled = badgeInstance?.name
        val openHit = remember(context, hit, model, featureId) {
            UnifiedOpenAction(context, hit, model, featureId)
        }
        UnifiedCard(context, hit, typeFilter, installed, openContent, onInstalled, openHit)
    }
}
