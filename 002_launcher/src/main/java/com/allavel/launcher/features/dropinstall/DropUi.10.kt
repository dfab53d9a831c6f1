package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.discover.ui.icon
import com.allavel.launcher.ui.theme.focusRing
import com.allavel.launcher.ui.theme.extended

/** A full-width toggleable row with a checkbox, an icon and a label. */
@Composable
private fun CheckLine(
    checked: Boolean,
    label: String,
    icon: ImageVector,
    onChange: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .focusRing()
                .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null so that only the row's toggleable reacts to clicks; the
            // whole row is one toggle target and a tap is never handled twice.
            Checkbox(checked = checked, onCheckedChange = null)
            Icon(
                icon, contentDescription = null, modifier = Modifier.size(20.dp),
                tint = MaterialTheme.extended.accent,
            )
            Spacer(Modifier.width(10.dp))
            Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        }
    }
}

/** The icon shown for a dropped item: rejected, world, plugin, or its project type. */
private fun iconOf(item: DropItem): ImageVector = when {
    // Rejection is checked first, so a rejected world or plugin still shows the block icon.
    item.rejection != null -> Icons.Outlined.Block
    item.kind == DropKind.WORLD -> Icons.Outlined.Public
    item.kind == DropKind.PLUGIN -> Icons.Outlined.Power
    else -> DropInstallService.typeOf(item.kind).let {
        // For a modpack the icon comes from ProjectType.MODPACK, whatever typeOf returns.
        if (item.kind == DropKind.MODPACK) ProjectType.MODPACK.icon() else it.icon()
    }
}

/** Display name of the identified project's provider. */
private fun providerName(id: Identified): String = when (id.provider) {
    // The when has no else branch, so adding a provider fails to compile until it gets a name
    // here.
    ContentProvider.MODRINTH -> "Modrinth"
    ContentProvider.CURSEFORGE -> "CurseForge"
}

/** Adds or removes an item's index in the checked set. */
private fun dropInstallDialogContentToggle(item: DropItem, checked: MutableState<Set<Int>>, on: Boolean) {
    // A new set is assigned instead of mutating, so the state change is seen; adding a present
    // index or removing an absent one leaves the set equal.
    checked.value = if (on) {
        checked.value + item.index
    } else {
        checked.value - item.index
    }
}

/** Records the world chosen for an item. */
private fun dropInstallDialogContentWorldPicked(item: DropItem, worlds: MutableState<Map<Int, String>>, w: String) {
    // A later pick for the same index replaces the earlier one.
    worlds.value = worlds.value + (item.index to w)
}
