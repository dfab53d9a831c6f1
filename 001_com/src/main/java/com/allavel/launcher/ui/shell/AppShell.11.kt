package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.allavel.launcher.i18n.localLanguage
import com.allavel.launcher.ui.icons.iconTint

@Composable
private fun railEntryLabel(feature: Feature) {
    // Kept to one line with an ellipsis so a long label in the current language cannot wrap and
    // change the entry's height.
    Text(feature.label(localLanguage.current), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun navIconContent(selected: Boolean, feature: Feature) {
    // The tint is looked up from the same vector that is drawn, so the selected and unselected
    // states each get their own icon's tint.
    Icon(
        imageVector = if (selected) feature.selectedIcon else feature.icon,
        contentDescription = null,
        tint = iconTint(if (selected) feature.selectedIcon else feature.icon),
    )
}

@Composable
private fun navIconSlot(icon: @Composable () -> Unit) {
    icon()
}

@Composable
private fun bottomBarNavIcon(context: FeatureContext, feature: Feature, selected: Boolean) {
    NavIcon(context, feature, selected)
}

@Composable
private fun bottomBarEntryLabel(feature: Feature) {
    Text(feature.label(localLanguage.current), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// Entries of the bottom bar's overflow menu; picking one closes the menu and opens its section.
@Composable
private fun ColumnScope.bottomBarOverflowItems(
    overflow: List<Feature>,
    navigator: Navigator,
    moreOpen: MutableState<Boolean>,
) {
    // Overflow entries always show the unselected icon, even for the section that is open.
    overflow.forEach { feature ->
        DropdownMenuItem(
            text = { Text(feature.label(localLanguage.current)) },
            onClick = { moreOpen.value = false; navigator.selectSection(feature.id) },
            leadingIcon = { Icon(feature.icon, contentDescription = null, tint = iconTint(feature.icon)) },
        )
    }
}
