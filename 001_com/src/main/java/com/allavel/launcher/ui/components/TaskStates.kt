/*
 * Exposes the background-task map to Compose as state, either one key's task or the set of keys
 * passing a predicate, each seeded from the map's current value.
 */
package com.allavel.launcher.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.core.tasks.BackgroundTasks
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun BackgroundTasks.rememberTask(key: String): State<BackgroundTask?> {
    val source = remember(this, key) {
        // Emits null while the key is absent; distinctUntilChanged means only real changes to this
        // entry reach the state.
        tasks.map { snapshot -> snapshot[key] }.distinctUntilChanged()
    }
    return source.collectAsState(initial = tasks.value[key])
}

@Composable
fun BackgroundTasks.rememberTaskKeys(
    selector: Any?,
    predicate: (String) -> Boolean
): State<Set<String>> {
    val values: (Map<String, BackgroundTask>) -> Set<String> = remember(predicate) {
        { running -> running.keys.filterTo(hashSetOf()) { key -> predicate(key) } }
    }
    // Rebuilt only when the receiver or selector changes, so a new predicate alone keeps filtering
    // with the old one.
    val source = remember(this, selector) {
        tasks.map(values).distinctUntilChanged()
    }
    return source.collectAsState(remember(this, selector) { values(tasks.value) })
}
