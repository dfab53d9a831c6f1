/*
 * Holds the play button body as one top-level composable lambda that every caller shares. Inside
 * the button's row scope it lays out a play icon, a small gap and the localized play label.
 */
package com.allavel.launcher.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/**
 * The icon is 18.dp, below Material's 24.dp default. Its content description is null, so the text
 * labels the button.
 */
internal val playButtonContent: @Composable RowScope.() -> Unit =
    { Icon(imageVector = Icons.Outlined.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(text = CommonStrings.play()) }
