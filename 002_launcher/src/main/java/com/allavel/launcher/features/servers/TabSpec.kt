package com.allavel.launcher.features.servers

import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Tr

/**
 * Private to this file, so no other file can create or read one.
 */
private data class TabSpec(val title: Tr, val icon: ImageVector)
