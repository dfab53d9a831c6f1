package com.allavel.launcher.features.portable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/** Shared composable contents of the bundle dialog's buttons and icon. */
internal object ComposableSingletonsPortableBundleUiKt {
    val exportLabel: @Composable RowScope.() -> Unit = { Text(BundleStrings.export()) }

    val closeLabel: @Composable RowScope.() -> Unit = { Text(CommonStrings.close()) }

    val cancelLabel: @Composable RowScope.() -> Unit = { Text(CommonStrings.cancel()) }

    /**
     * A null contentDescription makes screen readers skip this icon.
     */
    val storageIcon: @Composable () -> Unit =
        {
            Icon(Icons.Outlined.SdStorage, contentDescription = null)
        }

    val importWithIcon: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Outlined.SdStorage, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(BundleStrings.import())
        }
}
