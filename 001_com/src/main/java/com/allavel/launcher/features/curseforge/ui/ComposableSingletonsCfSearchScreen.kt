/*
 * Defines top-level composable lambdas for use as slot content: a text-only button label,
 * icon-plus-text button rows, a small check icon and a text option label. Every label reads its
 * text from the string objects when it composes.
 */
package com.allavel.launcher.features.curseforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FilterAltOff
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.invoke

/**
 * Draws nothing, so any slot given this lambda stays empty.
 */
internal val emptySearchContent: @Composable () -> Unit = {
}

/**
 * Declared var, so code in this module can swap the content; a slot renders whatever value it
 * holds at composition.
 */
internal var useModrinthButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = CurseForgeStrings.useModrinth())
}

/**
 * The icon has no content description, so accessibility services rely on the text label; layout is
 * an 18dp icon, an 8dp gap, then the label.
 */
internal var clearFiltersButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FilterAltOff, contentDescription = null, modifier = Modifier.size((18).dp))
    Spacer(modifier = Modifier.width((8).dp))
    Text(text = DiscoverStrings.clearFilters())
}

internal var checkIconContent: @Composable () -> Unit = {
    Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size((16).dp))
}

/**
 * Same contents as the outlined variant below, with a 6dp gap rather than the 8dp used by the
 * clear-filters row.
 */
internal var filtersTonalButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FilterList, contentDescription = null, modifier = Modifier.size((18).dp))
    Spacer(modifier = Modifier.width((6).dp))
    Text(text = DiscoverStrings.filters())
}

internal var filtersOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FilterList, contentDescription = null, modifier = Modifier.size((18).dp))
    Spacer(modifier = Modifier.width((6).dp))
    Text(text = DiscoverStrings.filters())
}

internal var noInstanceOptionContent: @Composable () -> Unit = {
    Text(text = DiscoverStrings.noInstanceOption())
}
