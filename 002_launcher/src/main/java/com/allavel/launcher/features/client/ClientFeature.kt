package com.allavel.launcher.features.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

object ClientFeature : Feature {
    override val id = "client"
    override val title = ClientSectionStrings.title
    /**
     * Getter, so the icon is read on each access, not stored once.
     */
    override val icon: ImageVector get() = AllavelIcons.clientMark
    override val order = 50

    @Composable
    override fun Content(context: FeatureContext) {
        // Passes the shell context through unchanged.
        ClientScreen(context)
    }
}
