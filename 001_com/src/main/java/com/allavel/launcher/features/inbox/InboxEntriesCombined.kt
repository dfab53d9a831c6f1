package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.ExternalInboxItem
import com.allavel.launcher.core.inbox.InboxSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Combines the [SourcedInboxEntries] flows and emits the latest value of each as one list.
 */
private class InboxEntriesCombined(
  private val flows: Array<Flow<Pair<InboxSource, List<ExternalInboxItem>>>>,
) : Flow<List<Pair<InboxSource, List<ExternalInboxItem>>>> {
  override suspend fun collect(collector: FlowCollector<List<Pair<InboxSource, List<ExternalInboxItem>>>>) {
    // Nothing is emitted until every flow has emitted once. After that, each new value re-emits
    // the full list, in the order of flows.
    combine(*flows) { it.toList() }.collect(collector)
  }
}
