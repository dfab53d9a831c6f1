/*
 * Adapts a per-instance span function into the index-based form a lazy grid takes.
 */
package com.allavel.launcher.features.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.allavel.launcher.instances.Instance

internal class InstanceItemSpan(private val span: (LazyGridItemSpanScope, Instance) -> GridItemSpan, private val items: List<Instance>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
