/*
 * Draws one selectable row for the Instance at the given index, marking it selected when its id
 * matches the shared selection state and writing its id into that state when tapped.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.InstanceChoiceRow

@Composable
internal fun LazyItemScope.CopyWorldDialogItemContent(
    items: List<*>,
    index: Int,
    selected: MutableState<String?>,
) {
    // Elements arrive untyped, so this cast throws ClassCastException for any element that is not
    // an Instance.
    val instance = items[index] as Instance
    InstanceChoiceRow(
        instance = instance,
        selected = selected.value == instance.id,
        onSelect = remember(instance) { { selected.value = instance.id } },
        colors = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}
