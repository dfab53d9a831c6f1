package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/**
 * Each lambda here captures no state, so it is created once, held in an object property and shared
 * by every caller rather than rebuilt on each composition. The BoxScope entry draws nothing. Its
 * label text comes from DropInstallStrings and CommonStrings, not fixed literals.
 */
internal object ComposableSingletons {

    /** Composable content shared by the drop-install UI. */
    object DropUiKt {
        /** Dialog title. */
        internal val `lambda$-1496351551`: @Composable () -> Unit = {
            Text(DropInstallStrings.title())
        }

        /** "Add files" button content: icon, gap, label. */
        internal val `lambda$-1150611135`: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Outlined.NoteAdd,
                null,
                Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(DropInstallStrings.addFiles())
        }

        /** Cancel button label. */
        internal val `lambda$1772945532`: @Composable RowScope.() -> Unit = {
            Text(CommonStrings.cancel())
        }

        /** Empty box content. */
        internal val `lambda$1653082719`: @Composable BoxScope.() -> Unit = {
        }
    }
}
