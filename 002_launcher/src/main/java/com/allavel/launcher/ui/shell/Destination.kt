/*
 * Defines a keyed screen linked to a feature by its featureId.
 */
package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Composable

interface Destination {
    val key: String
    val featureId: String

    @Composable
    fun Content(context: FeatureContext)
}
