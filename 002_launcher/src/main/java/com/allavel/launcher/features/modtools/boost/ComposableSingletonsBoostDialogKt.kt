/*
 * Holds the boost dialog's composable lambdas: a speed icon and three RowScope text labels for
 * apply, undo and cancel. Because each lambda is stored in a val, every use shares one instance.
 */
package com.allavel.launcher.features.modtools.boost

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

internal object ComposableSingletonsBoostDialogKt {
    /**
     * The content description is null, so accessibility services treat the icon as decorative.
     */
    val speedIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Speed, contentDescription = null)
    }

    val applyLabel: @Composable RowScope.() -> Unit = {
        Text(ModToolsStrings.boostApply())
    }

    val undoLabel: @Composable RowScope.() -> Unit = {
        Text(BoostStrings.undo())
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(CommonStrings.cancel())
    }
}
