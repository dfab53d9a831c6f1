package com.allavel.launcher.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.core.tasks.BackgroundTasks
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * State of the task with the given key, or null while it is not running.
 */
@Composable
fun BackgroundTasks.rememberTask(key: String): State<BackgroundTask?> {
    val flow = remember(this, key) { tasks.map { it[key] }.distinctUntilChanged() }
    // Seeding with the current value avoids a null first frame, and distinctUntilChanged skips
    // updates caused by other keys.
    return flow.collectAsState(tasks.value[key])
}

/**
 * Keys of the running tasks that match a condition.
 */
@Composable
fun BackgroundTasks.rememberTaskKeys(selector: Any?, predicate: (String) -> Boolean): State<Set<String>> {
    val TRUE_SELECTOR: (Map<String, BackgroundTask>) -> Set<String> = remember(predicate) {
        {
            it.keys.filterTo(hashSetOf(), predicate)
        }
    }
    // The flow is rebuilt only when the receiver or selector changes, so a new predicate takes
    // effect only together with a new selector.
    val flow = remember(this, selector) { tasks.map(TRUE_SELECTOR).distinctUntilChanged() }
    return flow.collectAsState(remember(this, selector) { TRUE_SELECTOR(tasks.value) })
}
