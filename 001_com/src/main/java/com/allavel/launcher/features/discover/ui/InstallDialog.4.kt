package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CircularProgressIndicator

// Button content offering to create an instance for the suggested loader and game version;
// shows a spinner while the instance is being created.
@Composable
private fun RowScope.SuggestionLabel(
    suggestion: Pair<String, LoaderType>,
    creating: MutableState<Boolean>,
) {
    // The spinner and the icon share the 18dp size, so the label does not shift when creation
    // starts.
    if (creating.value) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(8.dp))
    // The loader's display name comes first, then the pair's string, joined by one space.
    Text(DiscoverStrings.createCompatible(suggestion.second.displayName + " " + suggestion.first))
}

private fun selectInstance(instance: Instance, selectedId: MutableState<String>) {
    selectedId.value = instance.id
}

@Composable private fun InstalledSlot(installed: Boolean) {
    if (installed) InstalledBadge()
}

/**
 * Only "beta" and "alpha" types get the passed label appended, e.g. "1.2.0 · beta"; any other type
 * shows the bare version number.
 */
private fun versionLabel(beta: String, alpha: String, v: ProjectVersion) =
    when (v.versionType) {
        "beta" -> "${v.versionNumber} · $beta"
        "alpha" -> "${v.versionNumber} · $alpha"
        else -> v.versionNumber
    }

private fun selectVersion(
    selectedVersion: MutableState<ProjectVersion?>,
    it: ProjectVersion,
) {
    selectedVersion.value = it
}

private fun keepString(it: String) = it

private fun selectWorld(world: MutableState<String?>, it: String) {
    world.value = it
}

private fun toggleTicked(ticked: MutableState<Set<String>>, id: String, on: Boolean) {
    // A new set is assigned rather than mutating the old one, so the state change is seen and the
    // UI recomposes. Ticking an id already present or unticking an absent one leaves the set
    // unchanged.
    ticked.value = if (on) ticked.value + id else ticked.value - id
}

private fun updateAllowMissing(allowMissing: MutableState<Boolean>, it: Boolean) {
    allowMissing.value = it
}
