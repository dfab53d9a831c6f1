package com.allavel.launcher.features.safety

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke

/**
 * Texte de message filtré par le mode streamer et par le filtre de messages.
 * - Mode streamer messages actif : ligne « message masqué ».
 * - SINON, si le message est entrant et que [MessageFilter] le masque : masqué par défaut, avec un
 *   bouton qui affiche le contenu original pour CE message.
 * [content] rend le message en clair.
 */
@Composable
fun SafeMessageText(text: String, incoming: Boolean, content: @Composable (String) -> Unit) {
    // Keyed on text, so a reveal belongs to this message only and resets to hidden whenever the
    // text changes.
    val revealedKey = remember(text) { mutableStateOf(false) }
    val streamer = StreamerMode.current
    when {
        // Streamer mode wins over the filter and offers no reveal button, and it also hides
        // outgoing messages.
        streamer?.messages == true -> HiddenLine(StreamerStrings.hiddenMessage())
        // Outgoing messages are never filtered, and once revealed, MessageFilter.hides is not
        // called again because the check short-circuits.
        incoming && !revealedKey.value && MessageFilter.hides(text) -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HiddenLine(MessageFilterStrings.hidden())
                TextButton(
                    onClick = { revealedKey.value = true },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) { Text(MessageFilterStrings.show(), style = MaterialTheme.typography.labelMedium) }
            }
        }
        else -> content(text)
    }
}

@Composable
private fun HiddenLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative because the text beside it already says the message is hidden.
        Icon(
            Icons.Outlined.VisibilityOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
