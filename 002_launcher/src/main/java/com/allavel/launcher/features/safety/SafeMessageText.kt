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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke

/**
 * Wrapper d’affichage d’un message du chat. Compose la couche « mode
 * streamer » ([StreamerStrings.hiddenMessage]) et la couche « filtre de mots »
 * ([MessageFilterStrings.hidden]).
 */
@Composable
fun SafeMessageText(text: String, incoming: Boolean, content: @Composable (String) -> Unit) {
    // L’état « révélé » repart à faux quand le texte change.
    var revealed by remember(text) { mutableStateOf(false) }
    when {
        // Checked first, so streamer mode hides every message, outgoing ones too, and offers no
        // reveal button. A null current mode counts as off.
        StreamerMode.current?.messages == true ->
            HiddenLine(StreamerStrings.hiddenMessage())

        // Only incoming messages are filtered. Once revealed, a message stays shown until its text
        // changes.
        incoming && !revealed && MessageFilter.hides(text) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                HiddenLine(MessageFilterStrings.hidden())
                // Setting revealed recomposes into the else branch, which shows the original
                // content.
                TextButton(onClick = { revealed = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text(MessageFilterStrings.show()) }
            }

        else -> content(text)
    }
}

@Composable
private fun HiddenLine(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The content description is null because the icon is decorative and the text beside it
        // carries the meaning.
        Icon(Icons.Outlined.VisibilityOff, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
