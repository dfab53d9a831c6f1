/*
 * Renders the row at a given list index as a choice row, where the selected instance is the one
 * whose id equals the shared string state.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.InstanceChoiceRow

internal class CopyWorldDialogItem(
    private val items: List<Instance>,
    private val selectedDelegate: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        items[p2].let { other ->
            InstanceChoiceRow(
                instance = other,
                selected = selectedDelegate.value == other.id,
                onSelect = { selectedDelegate.value = other.id },
                selectedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            )
        }
    }
}
