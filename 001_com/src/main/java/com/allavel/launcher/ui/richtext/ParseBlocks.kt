package com.allavel.launcher.ui.richtext

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [parse] through [parseOrPlain] on a background dispatcher inside a
 * `produceState` keyed on [source], starting from `parse(source)`. If the
 * background parse doesn't complete, the last blocks are kept.
 */
@Composable
internal fun rememberBlocks(source: String, parse: (String) -> List<MdBlock>): List<MdBlock> =
    produceState(initialValue = parse(source), key1 = source) {
        // If the background parse throws, the value stays at the earlier blocks, at first the
        // synchronous parse(source).
        runCatching {
            withContext(Dispatchers.Default) { parseOrPlain(source, parse) }
        }.getOrNull()?.let { value = it }
    }.value
