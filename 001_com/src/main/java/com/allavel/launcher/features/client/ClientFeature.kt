package com.allavel.launcher.features.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The Client section: pick a Minecraft version and loader and create a
 * ready-to-play instance.
 */
object ClientFeature : Feature {
    override val id = "client"
    override val title = ClientSectionStrings.title
    /**
     * A getter rather than a stored value, so the icon is read from AllavelIcons on each access
     * instead of once at object creation.
     */
    override val icon: ImageVector get() = AllavelIcons.clientMark
    override val order = 50

    @Composable
    override fun Content(context: FeatureContext) = ClientScreen(context)
}
