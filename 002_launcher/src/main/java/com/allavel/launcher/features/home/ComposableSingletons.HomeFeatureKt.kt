/*
 * Shared composable lambdas for button bodies and an empty slot. Each is a top-level value, so
 * every caller reuses one instance rather than building a new lambda. Labels come from localized
 * strings through invoke.
 */
package com.allavel.launcher.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.library.LibraryStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/**
 * The icon has a null content description, so the text label alone names the button; an 8.dp
 * spacer separates the two.
 */
internal val newInstanceButtonContent: @Composable RowScope.() -> Unit =
    { Icon(imageVector = Icons.Outlined.Add, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text(text = LibraryStrings.newInstance()) }

internal val seeAllButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = HomeStrings.seeAll()) }

internal val showMoreButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = HomeStrings.showMore()) }

/**
 * Draws nothing, for a composable slot that must be filled but should stay blank.
 */
internal val emptyContent: @Composable () -> Unit = {}

internal val closeButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = CommonStrings.close()) }
