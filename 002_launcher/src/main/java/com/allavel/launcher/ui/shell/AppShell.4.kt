package com.allavel.launcher.ui.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.ui.icons.AllavelIcons

// Draws the app logo beside the product name and version.
@Composable
private fun Wordmark() {
    // Centring vertically keeps the 34 dp logo level with the middle of the two-line text column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null content description marks the logo as decorative, so screen readers skip it and
        // announce only the name text beside it.
        Image(
            imageVector = AllavelIcons.logo,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Allavel", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Launcher ${AppInfo.version}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
