package com.allavel.launcher.ui.components

import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by RemoteImages.kt.
object `ComposableSingletons$RemoteImagesKt` {
    // Empty content slot.
    internal val `lambda$-1266158703`: @Composable () -> Unit = {
    }
}
