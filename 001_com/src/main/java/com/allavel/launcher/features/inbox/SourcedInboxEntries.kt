package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.ExternalInboxItem
import com.allavel.launcher.core.inbox.InboxSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Pairs each list emitted by [flow] with its [source]. */
private class SourcedInboxEntries(
  private val flow: Flow<List<ExternalInboxItem>>,
  private val source: InboxSource,
) : Flow<Pair<InboxSource, List<ExternalInboxItem>>> {
  override suspend fun collect(
    collector: FlowCollector<Pair<InboxSource, List<ExternalInboxItem>>>,
  ) {
    // Each list, even an empty one, is tagged with the same source, so lists stay distinguishable
    // once combined.
    flow.collect { collector.emit(source to it) }
  }
}
