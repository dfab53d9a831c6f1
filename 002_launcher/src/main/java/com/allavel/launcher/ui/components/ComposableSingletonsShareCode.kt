package com.allavel.launcher.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

// Shared stateless composable lambdas used by ShareCode.kt.
object `ComposableSingletons$ShareCodeKt` {
    // Empty content slot.
    internal val `lambda$120486122`: @Composable () -> Unit = {
    }

    /**
     * The description is null because the Text beside it already names the action. An 18 dp icon
     * plus a 6 dp spacer puts the label 24 dp after the icon's start.
     */
    internal val `lambda$-7651536`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.ContentCopy,
            null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(CommonStrings.copyCode())
    }

    /**
     * Same 18 dp icon and 6 dp gap as copy code, so both buttons line up.
     */
    internal val `lambda$-938403504`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Link,
            null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(CommonStrings.copyLink())
    }
}
