package com.allavel.launcher.ui.richtext

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/* ─── 表格（横滑网格） ─── */
@Composable
private fun Table(t: MdBlock.Table) {
    val cs = MaterialTheme.colorScheme; val sq = MaterialTheme.shapes
    // Columns follow the widest of the header and all rows, so ragged rows still line up.
    val rows = t.rows; val cols = maxOf(t.header.size, rows.maxOfOrNull { it.size } ?: 0)
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        Column(Modifier.border(1.dp, cs.outlineVariant, sq.small).clip(sq.small)) {
            (listOf(t.header) + rows).forEachIndexed { ri, row ->
                Row(Modifier.background(if (ri == 0) cs.surfaceContainerHigh else Color.Transparent)) {
                    // Each Row lays out on its own, so the fixed 180dp cell width is what keeps
                    // columns aligned.
                    repeat(cols) { ci ->
                        Box(Modifier.width(180.dp).padding(horizontal = 10.dp, vertical = 8.dp)) {
                            // Cells missing from shorter rows render empty to keep the grid
                            // aligned.
                            Inlines(row.getOrElse(ci) { emptyList() },
                                if (ri == 0) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The combined list has rows.size + 1 entries, so this draws a divider under the
                // header and every body row except the last, leaving the bordered frame as the
                // bottom edge.
                if (ri < rows.size) HorizontalDivider(color = cs.outlineVariant)
            }
        }
    }
}
