/*
 * Declares the hosting section as one Feature object with id "hosting", order 40, a translated
 * title and outlined and filled Dns icons, and draws its content by passing the FeatureContext to
 * HostingLanding.
 */
package com.allavel.launcher.features.hosting

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

object HostingFeature : Feature {
    override val id: String = "hosting"
    override val order: Int = 40
    override val title: Tr = HostingStrings.title
    override val icon: ImageVector = Icons.Outlined.Dns
    override val selectedIcon: ImageVector = Icons.Filled.Dns

    @Composable
    override fun Content(context: FeatureContext) {
        // No state is kept here; the context is passed through unchanged.
        HostingLanding(context)
    }
}
