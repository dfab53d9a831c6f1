package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Full-screen drop hint: shows the title, a summary of what was detected in the dropped
// paths (or the given override) and a usage hint.
@Composable
fun DropOverlay(title: String, paths: List<Path>, detectedOverride: List<Detected>? = null) {
    // The first argument is the initial value, so an override is shown at once; the only key is
    // paths, and a change there restarts the producer.
    val detected by produceState<List<Detected>?>(detectedOverride, paths) {
        if (detectedOverride == null) {
            // Detection runs on the IO dispatcher so composition is not blocked; with an override,
            // nothing runs and the value stays as given.
            value = withContext(Dispatchers.IO) { detectDrops(paths) }
        }
    }
    // Null until detection finishes, so the summary line and its spoken part are left out, e.g.
    // "Drop here" alone, then "Drop here. 2 mods" once detected.
    val summary = detected?.let { summaryOf(it) }
    // Title and summary are announced together as one polite live region.
    val spoken = listOfNotNull(title, summary).joinToString(". ")
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.45f))
            .padding(32.dp)
            .semantics(mergeDescendants = true) {
                // Polite waits for current speech, and the update is announced again when the
                // summary arrives.
                liveRegion = LiveRegionMode.Polite
                contentDescription = spoken
            },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .border(2.dp, MaterialTheme.extended.accent, MaterialTheme.shapes.extraLarge),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Outlined.FileDownload,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.extended.accent,
                )
                Text(title, style = MaterialTheme.typography.titleLarge)
                if (summary != null) {
                    Text(summary, style = MaterialTheme.typography.bodyLarge)
                }
                Text(
                    DropInstallStrings.overlayHint(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
