package com.allavel.launcher.features.compare

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one entry of the comparison between instances a and b, choosing the row layout by the
 * Line subtype.
 */
private class CompareLineItem(
    private val items: List<Line>,
    private val scope: CoroutineScope,
    private val services: AppServices,
    private val b: Instance,
    private val compare: InstanceCompare,
    private val a: Instance,
    private val busy: MutableState<Boolean>,
    private val reload: MutableState<Int>,
) {
@Composable
    fun LazyItemScope.CompareLine(index: Int) {
        // index must lie within items, or this throws.
        val line = items[index]
        when (line) {
            is Line.Header -> Column(
                Modifier.padding(top = 14.dp, bottom = 4.dp),
            ) {
                Text(line.title, style = MaterialTheme.typography.titleSmall)
                line.note?.let { note ->
                    Text(
                        note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            is Line.Setting -> {
                val row = line.row
                val nameA = a.name
                val nameB = b.name
                val key = row.key
                val name = CompareStrings.setting(key)()
                // Keyed on the row inputs so the callback is rebuilt only when they change; busy
                // and reload are passed as state holders, not keys, so each callback sees their
                // current values.
                val onCopyToA = remember(scope, services, name, b, compare, row, a) {
                    settingCopyToA(name, b, compare, row, a, scope, services, busy, reload)
                }
                val onCopyToB = remember(scope, services, name, a, compare, row, b) {
                    settingCopyToB(name, a, compare, row, b, scope, services, busy, reload)
                }
                // Copying needs a copyable key and no pending action; reading busy.value here
                // recomposes the row when it flips.
                CompareRow(
                    name = name,
                    state = row.state,
                    a = settingText(key, row.a),
                    b = settingText(key, row.b),
                    copyEnabled = key.copyable && !busy.value,
                    onCopyToA = onCopyToA,
                    onCopyToB = onCopyToB,
                    nameA = nameA,
                    nameB = nameB,
                )
            }

            is Line.Content -> {
                val row = line.row
                val title = DiscoverStrings.kindTitle(row.kind)()
                // A kind title "Mod" and row title "Foo" give "Mod · Foo".
                val name = "$title · ${row.title}"
                val nameA = a.name
                val nameB = b.name
                // Each content direction gets a callback only when that side's item is non-null;
                // otherwise null is passed.
                val onCopyToA = if (row.a != null) {
                    remember(scope, services, row, b, compare, a) {
                        contentCopyToA(row, b, compare, a, scope, services, busy, reload)
                    }
                } else {
                    null
                }
                val onCopyToB = if (row.b != null) {
                    remember(scope, services, row, a, compare, b) {
                        contentCopyToB(row, a, compare, b, scope, services, busy, reload)
                    }
                } else {
                    null
                }
                CompareRow(
                    name = name,
                    state = row.state,
                    a = contentText(row.a, row.aVersion),
                    b = contentText(row.b, row.bVersion),
                    copyEnabled = !busy.value,
                    onCopyToA = onCopyToA,
                    onCopyToB = onCopyToB,
                    nameA = nameA,
                    nameB = nameB,
                )
            }

            is Line.Config -> {
                val row = line.row
                val nameA = a.name
                val nameB = b.name
                // Looked up once and shared by both sides of SAME rows.
                val unchanged = CompareStrings.same()
                val name = row.path
                // Copying toward A is left out for entries only in B, and toward B for entries
                // only in A.
                val onCopyToA = if (row.state != DiffState.ONLY_B) {
                    remember(scope, services, row, b, compare, a) {
                        configCopyToA(row, b, compare, a, scope, services, busy, reload)
                    }
                } else {
                    null
                }
                val onCopyToB = if (row.state != DiffState.ONLY_A) {
                    remember(scope, services, row, a, compare, b) {
                        configCopyToB(row, a, compare, b, scope, services, busy, reload)
                    }
                } else {
                    null
                }
                CompareRow(
                    name = name,
                    state = row.state,
                    a = when (row.state) {
                        DiffState.ONLY_B -> CompareStrings.missing()
                        DiffState.SAME -> unchanged
                        else -> CompareStrings.different()
                    },
                    b = when (row.state) {
                        DiffState.ONLY_A -> CompareStrings.missing()
                        DiffState.SAME -> unchanged
                        else -> CompareStrings.different()
                    },
                    copyEnabled = !busy.value,
                    onCopyToA = onCopyToA,
                    onCopyToB = onCopyToB,
                    nameA = nameA,
                    nameB = nameB,
                )
            }
        }
    }
}
