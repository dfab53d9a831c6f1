/*
 * Holds one shared composable lambda that draws an 18 dp outlined notifications icon inside a box
 * scope, kept as a single value that callers reuse.
 */
package com.allavel.launcher.features.cloud

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$CloudHubKt` {
    /**
     * contentDescription is null, so accessibility services skip this icon.
     */
    internal val `lambda$-1663156074`: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Notifications,
            contentDescription = null,
            modifier = Modifier.Companion.size(18.dp),
        )
    }
}
