package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.InboxItem
import com.allavel.launcher.core.inbox.InboxSource

import kotlinx.coroutines.flow.FlowCollector

/** Pure: emit the latest value of each sub-flow as one list. */
@Suppress("UNCHECKED_CAST")
internal suspend fun FlowCollector<List<Pair<InboxSource, List<InboxItem>>>>.emitCombined(
    values: Array<Pair<InboxSource, List<InboxItem>>?>,
) {
    // The unchecked cast drops nullability, so every slot of values must be filled before this is
    // called.
    emit(values.toList() as List<Pair<InboxSource, List<InboxItem>>>)
}
