package com.allavel.launcher.features.perf

import com.allavel.launcher.content.ContentSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Refresh instances whose content snapshot is not the same object as the previous one. */
private class ContentChangeCollector(
    private val before: Ref.ObjectRef<Map<String, Any>>,
    private val monitor: InstanceHealthMonitor,
) : FlowCollector<Map<String, ContentSnapshot>> {
    override suspend fun emit(value: Map<String, ContentSnapshot>) {
        val prev = before.element
        // The first map only sets the baseline, as does any map after an empty one.
        if (prev.isNotEmpty()) {
            // Identity check: ids absent before count as changed, and removed ids are skipped.
            val changed = value.filter { (id, snap) -> prev[id] !== snap }.keys
            changed.forEach { monitor.refresh(it) }
        }
        before.element = value
    }
}
