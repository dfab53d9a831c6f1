package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** The `Hosting` feature's Cloud sub-screen. */
public object CloudDestination : Destination {
    override val key: String = "hosting:cloud"

    /**
     * The featureId places this screen under the hosting feature; the key names the sub-screen.
     */
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) {
        CloudScreen(context)
    }
}
