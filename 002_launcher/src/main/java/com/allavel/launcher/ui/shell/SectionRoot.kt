package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Composable

/** Root destination of a section: renders the [Feature]'s own content.
 *  Key is per-feature, unique across section frames. */
internal class SectionRoot(val feature: Feature) : Destination {
    /**
     * Derived only from the feature id, so pushing a section's root over itself is a no-op.
     */
    override val key: String = "root:${feature.id}"
    override val featureId: String = feature.id

    @Composable
    override fun Content(context: FeatureContext) {
        feature.Content(context)
    }
}
