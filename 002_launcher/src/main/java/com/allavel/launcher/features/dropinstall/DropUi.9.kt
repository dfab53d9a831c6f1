package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.allavel.launcher.ui.theme.extended

// Draws one icon and text line, tinted by its error or warning state.
@Composable
private fun NoteLine(icon: ImageVector, text: String, error: Boolean = false, warning: Boolean = false) {
    val c = MaterialTheme.colorScheme
    // Error takes precedence, so a line flagged as both error and warning is tinted as an error.
    val tint = when {
        error -> c.error
        warning -> MaterialTheme.extended.warning
        else -> c.onSurfaceVariant
    }
    // Top alignment keeps the icon beside the first line when the text wraps.
    Row(verticalAlignment = Alignment.Top) {
        // A null description leaves the icon out of accessibility; the text carries the meaning.
        Icon(
            icon,
            null,
            modifier = Modifier
                .size(16.dp)
                .padding(top = 2.dp),
            tint = tint,
        )
        Spacer(Modifier.width(6.dp))
        // Only errors recolour the text; a warning tints just the icon.
        Text(
            text,
            color = if (error) c.error else c.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
