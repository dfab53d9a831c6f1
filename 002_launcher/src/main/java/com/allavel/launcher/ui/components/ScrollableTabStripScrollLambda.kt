package com.allavel.launcher.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import kotlinx.coroutines.CoroutineScope

internal class ScrollableTabStripScrollLambda(private val scroll: ScrollState, private val dy: Float) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p: CoroutineScope) {
        // Each dy unit is 48 pixels: dy 1.5 scrolls 72, negatives scroll back.
        scroll.scrollBy(dy * 48f)
    }
}
