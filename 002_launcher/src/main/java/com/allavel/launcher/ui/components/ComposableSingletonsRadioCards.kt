package com.allavel.launcher.ui.components

import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by RadioCards.kt.
object `ComposableSingletons$RadioCardsKt` {
    // Empty content slot.
    internal val `lambda$762314723`: @Composable () -> Unit = {
    }
}
