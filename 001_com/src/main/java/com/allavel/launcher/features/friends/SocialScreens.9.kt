package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.instances.InstancesFile

/** Scrollable checklist of instances, capped at five. */
@Composable
private fun pickFavouritesList(instances: State<InstancesFile>, chosen: MutableState<List<String>>) {
    // Height stops at 480dp and longer lists scroll inside it.
    Column(
        Modifier.widthIn(min = 340.dp, max = 480.dp).heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
    ) {
        // Case-insensitive sort, so "alpha" comes before "Beta". The sort is stable and reruns on
        // every recomposition.
        instances.value.instances.sortedBy { it.name.lowercase() }.forEach { inst ->
            val on = chosen.value.contains(inst.id)
            // The toggle reads chosen.value only when clicked, so remembering it per instance
            // never applies a stale list. Checked boxes stay enabled so a full list can still be
            // trimmed.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disable further boxes once five are chosen.
                Checkbox(
                    on,
                    remember(inst) {
                        { v: Boolean -> chosen.value = if (v) chosen.value + inst.id else chosen.value - inst.id }
                    },
                    enabled = on || chosen.value.size < 5,
                )
                // One line with ellipsis keeps long names from making rows uneven.
                Text(
                    "${inst.name} · ${inst.minecraftVersion} ${inst.loader.displayName}",
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
