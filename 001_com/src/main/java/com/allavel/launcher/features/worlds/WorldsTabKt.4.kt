package com.allavel.launcher.features.worlds

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Globe icon centered in a box, drawn at half of the given size.
@Composable
private fun WorldIconContent(iconSize: Dp) {
  // The Box has no size modifier, so it wraps the icon; centering only matters when the parent
  // imposes a larger minimum size.
  Box(contentAlignment = Alignment.Center) {
    // Null description keeps this decorative icon out of accessibility services; an iconSize of
    // 48.dp draws it at 24.dp.
    Icon(
      Icons.Outlined.Public,
      contentDescription = null,
      modifier = Modifier.size(iconSize * 0.5f),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
