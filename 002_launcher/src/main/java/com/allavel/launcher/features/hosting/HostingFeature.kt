package com.allavel.launcher.features.hosting

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns as FilledDns
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Hosting — a plain nav entry whose body is [HostingLanding].
 */
object HostingFeature : Feature {
    override val id: String = "hosting"
    override val order: Int = 40
    override val title: Tr = HostingStrings.title
    override val icon: ImageVector = Icons.Outlined.Dns
    /**
     * Filled variant, imported under an alias because both icon objects are named Dns.
     */
    override val selectedIcon: ImageVector = Icons.Filled.FilledDns

    @Composable
    override fun Content(context: FeatureContext) {
        // This entry holds no state itself; it only forwards the context to HostingLanding.
        HostingLanding(context)
    }
}
