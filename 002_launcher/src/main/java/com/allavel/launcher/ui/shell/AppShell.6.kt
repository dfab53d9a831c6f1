package com.allavel.launcher.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.ui.icons.iconTint
import com.allavel.launcher.ui.theme.extended

// Draws one navigation item for a feature and selects its section when clicked.
@Composable
private fun DrawerEntry(context: FeatureContext, feature: Feature) {
    // Derived once and reused for the container colour, the icon choice and the accent bar, so all
    // three switch together.
    val selected = context.navigator.currentFeatureId == feature.id
    // This Box lets the accent bar overlay the item's start edge.
    Box {
        val pillShape = MaterialTheme.shapes.medium
        // Unselected items get a fully transparent container, so only the selected item shows a
        // fill.
        NavigationDrawerItem(
            label = { Text(feature.label(LocalLanguage.current), style = MaterialTheme.typography.labelLarge) },
            selected = selected,
            onClick = { context.navigator.selectSection(feature.id) },
            icon = {
                val selectedIconShown = selected
                Icon(
                    if (selectedIconShown) feature.selectedIcon else feature.icon,
                    contentDescription = null,
                    tint = iconTint(if (selectedIconShown) feature.selectedIcon else feature.icon),
                )
            },
            shape = pillShape,
            colors = NavigationDrawerItemDefaults.colors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                unselectedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = 0f),
            ),
            modifier = Modifier.height(44.dp),
        )
        // Indicador de activo: segmento vertical de acento a la izquierda.
        if (selected) {
            // Drawn after the item inside the same Box, so the bar sits on top of the pill. In the
            // 44dp row, the 18dp bar leaves 13dp above and below.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 2.dp)
                    .width(3.dp)
                    .height(18.dp)
                    .background(
                        MaterialTheme.extended.accent,
                        androidx.compose.foundation.shape.RoundedCornerShape(2.dp),
                    ),
            )
        }
    }
}
