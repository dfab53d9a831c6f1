/*
 * Provides one top-level composable lambda that fills a button's RowScope slot with the localized
 * check-now label.
 */
package com.allavel.launcher.features.modwatch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.i18n.invoke

/**
 * As a top-level val, the lambda is created once and shared by every button that uses it.
 */
@Suppress("FunctionName")
internal val checkNowButtonContent: @Composable RowScope.() -> Unit = {
    Text(ModWatchStrings.checkNow())
}
