package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.InboxItem
import com.allavel.launcher.core.inbox.InboxSource

import kotlinx.coroutines.flow.Flow

/** Pure: build a fresh (typed) latest-value buffer sized to the flows, as
 *  [combine]'s array overload requires. */
internal class CombineArrayFactory(private val flowArray: Array<Flow<*>>) :
    () -> Array<Pair<InboxSource, List<InboxItem>>?> {
    /**
     * Returns a new array on each call, with one slot per flow in the same order, all null until
     * filled.
     */
    override fun invoke(): Array<Pair<InboxSource, List<InboxItem>>?> =
        arrayOfNulls<Pair<InboxSource, List<InboxItem>>>(flowArray.size)
}
