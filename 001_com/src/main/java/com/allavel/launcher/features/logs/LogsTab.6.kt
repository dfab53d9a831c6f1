package com.allavel.launcher.features.logs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText

@Composable
private fun logViewerButtons(
    url: String, services: AppServices, sharedUrl: MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton(
            onClick = remember(url, services) {
                {
                    DesktopIntegration.copyToClipboard(url)
                    services.notifier.info(UiText.of(CommonStrings.copied))
                }
            },
        ) {
        }
        // Remembered with no keys, so this handler stays bound to the sharedUrl passed on first
        // composition. Its only effect is clearing that caller-owned state.
        TextButton(onClick = remember { { sharedUrl.value = null } }) {}
    }
}

@Composable
private fun logViewerSharedColumn(url: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Lets the user select the URL by hand. maxLines = 1 with ellipsis keeps a long URL on a
        // single line above the body text.
        SelectionContainer {
            Text(
                url,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            LogsStrings.sharedBody(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
