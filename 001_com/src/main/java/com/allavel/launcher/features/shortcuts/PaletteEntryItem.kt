package com.allavel.launcher.features.shortcuts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke

/** One palette row: title, secondary detail, and a right-aligned kind tag. */
internal class PaletteEntryItem(
    private val items: List<PaletteEntry>,
    private val onRun: (PaletteTarget) -> Unit,
    private val index: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items; items[i] throws otherwise.
        val entry = items[i]
        // Reading index.value here makes the row recompose whenever the key handler moves the
        // highlight.
        val highlighted = i == index.value
        // The highlighted row gets a secondaryContainer fill.
        val rowBg =
            if (highlighted) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerHigh
            }
        // A click runs this row's own target whatever row is highlighted, and leaves index
        // unchanged.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(rowBg, MaterialTheme.shapes.small)
                    .clickable(onClick = { onRun(entry.target) })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left over after the tag, so long titles
            // ellipsize instead of pushing the tag out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no detail the row shows only the title line.
                entry.detail?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                entry.kind(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
