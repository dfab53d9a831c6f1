package com.allavel.launcher.features.aiassist.fps

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.i18n.invoke

/**
 * Card content showing the localized "no causes" message.
 */
internal val fpsNoCausesText: @Composable ColumnScope.() -> Unit = {
    Text(
        text = EnzicaStrings.fpsNoCauses(),
        style = MaterialTheme.typography.bodyMedium,
    )
}
