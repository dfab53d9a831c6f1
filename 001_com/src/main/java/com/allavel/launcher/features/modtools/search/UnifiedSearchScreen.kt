package com.allavel.launcher.features.modtools.search

import androidx.compose.runtime.Composable

/** Empty composable content. */
val lambda: @Composable () -> Unit = {}
