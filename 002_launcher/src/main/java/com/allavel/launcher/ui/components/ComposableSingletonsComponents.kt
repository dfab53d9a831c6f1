package com.allavel.launcher.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

// Shared stateless composable lambdas used by Components.kt.
object `ComposableSingletons$ComponentsKt` {
    // Empty row content.
    internal val `lambda$-90767239`: @Composable RowScope.() -> Unit = {
    }

    // Empty row content.
    internal val `lambda$-1223615808`: @Composable RowScope.() -> Unit = {
    }

    /**
     * onErrorContainer is the Material 3 color role for content drawn on an errorContainer
     * surface.
     */
    internal val `lambda$813918030`: @Composable RowScope.() -> Unit = {
        Text(
            CommonStrings.retry(),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }

    /**
     * No explicit color, so the label takes the surrounding content color.
     */
    internal val `lambda$415138188`: @Composable RowScope.() -> Unit = {
        Text(CommonStrings.cancel())
    }

    /**
     * The description is null because the icon is decorative, so accessibility services skip it.
     */
    internal val `lambda$800299738`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ExpandMore,
            contentDescription = null,
        )
    }

    // Empty content slot.
    internal val `lambda$-1665833426`: @Composable () -> Unit = {
    }

    /**
     * Unlike the other icons here, this one has a description, so screen readers announce the
     * reset action. The 16 dp size keeps it small.
     */
    internal val `lambda$-382238812`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = CommonStrings.reset(),
            modifier = Modifier.size(16.dp),
        )
    }
}
