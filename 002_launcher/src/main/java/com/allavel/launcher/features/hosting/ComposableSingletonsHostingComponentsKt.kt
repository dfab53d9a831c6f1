package com.allavel.launcher.features.hosting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.invoke

/**
 * Each lambda is created once when this object initializes and reused on every call.
 */
internal object `ComposableSingletons$HostingComponentsKt` {
    internal var `lambda$213279585`: @Composable () -> Unit = {
    }
        private set

    /**
     * The arrow passes a null description because the following text already labels it. The 8dp
     * spacer separates icon and text.
     */
    internal var `lambda$_2119595484`: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack,
             null,
             Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(HostingStrings.back())
    }
        private set

    /**
     * This icon has no text beside it, so its description carries the label.
     */
    internal var `lambda$590628348`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ContentCopy, HostingStrings.copyAddress())
    }
        private set
}
