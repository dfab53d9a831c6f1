package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Composable

/** Root destination for a top-level section. */
internal class SectionRoot(val feature: Feature) : Destination {
    /**
     * push compares keys, so pushing this section's root onto itself is ignored.
     */
    override val key: String = "root:${feature.id}"
    override val featureId: String = feature.id

    @Composable
    override fun Content(context: FeatureContext) {
        feature.Content(context)
    }
}
