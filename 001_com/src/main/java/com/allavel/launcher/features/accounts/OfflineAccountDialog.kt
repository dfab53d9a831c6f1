package com.allavel.launcher.features.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.allavel.launcher.auth.microsoft.OfflineAccountStrings
import com.allavel.launcher.auth.microsoft.OfflineAccounts
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.PlayerHead

/**
 * Dialog for adding an offline account. [initialName] only pre-fills the name field when the dialog
 * first enters composition.
 */
@Composable
fun OfflineAccountDialog(
    services: AppServices,
    onDismiss: () -> Unit,
    initialName: String = "",
) {
    // Collected as state so a change to the account list recomputes the refusal and the allowed
    // flag while the dialog is open.
    val accounts by services.microsoft.state.collectAsState()
    var name by remember { mutableStateOf(initialName) }
    var error by remember { mutableStateOf<UiText?>(null) }

    // Every check, the preview and the add use the trimmed name, so surrounding spaces never reach
    // addOffline.
    val trimmed = name.trim()
    // An empty name gets no refusal, so the field is not marked as an error before anything is
    // typed. The confirm button stays disabled through its own emptiness check.
    val refusal = if (trimmed.isEmpty()) null else OfflineAccounts.refusal(accounts, trimmed)
    val allowed = OfflineAccounts.canUse(accounts)

    // The dialog closes only after addOffline returns and the notice is sent. Any exception keeps
    // it open and shows the message under the field until the next edit.
    val add: () -> Unit = {
        try {
            val added = services.microsoft.addOffline(trimmed)
            services.notifier.info(UiText.of(OfflineAccountStrings.added, added.name))
            onDismiss()
        } catch (e: Exception) {
            error = e.toUiText()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AccentButton(
                text = CommonStrings.add(),
                onClick = { add() },
                enabled = allowed && trimmed.isNotEmpty() && refusal == null,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
        icon = { Icon(Icons.Outlined.PersonAdd, contentDescription = null) },
        title = { Text(OfflineAccountStrings.title()) },
        text = {
            Column(
                modifier = Modifier.widthIn(360.dp, 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (!allowed) {
                    IconNote(Icons.Outlined.Info, OfflineAccountStrings.needsOwnerLong(), emphasized = true)
                    // This leaves the column lambda early, so without permission only the owner
                    // note is shown, with no field, preview or skin note. The add button is
                    // disabled as well.
                    return@Column
                }
                Text(OfflineAccountStrings.dialogBody(), style = MaterialTheme.typography.bodyMedium)
                val label = OfflineAccountStrings.name()
                // Raw input is capped at 16 characters before trimming, so surrounding spaces
                // count toward the cap. Pressing Done runs the same emptiness and refusal checks
                // as the button.
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it.take(16)
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
                    label = { Text(label) },
                    // Shows the refusal, else the last failure, else the generic name message.
                    supportingText = {
                        Text(refusal?.let { it() } ?: error?.text() ?: OfflineAccountStrings.badName())
                    },
                    isError = refusal != null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (trimmed.isNotEmpty() && refusal == null) add() }),
                    singleLine = true,
                )
                // Preview of the account that would be added.
                if (trimmed.isNotEmpty() && OfflineAccounts.isValidName(trimmed)) {
                    // The preview appears only for a name that passes isValidName. A name can
                    // still be refused after it is shown here.
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PlayerHead(null, 36.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(trimmed, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    OfflineAccountStrings.uuid(OfflineAccounts.uuidFor(trimmed)),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontFamily = FontFamily.Monospace,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            OfflineBadge()
                        }
                    }
                }
                // The skin note shows whenever adding is allowed, with or without a preview.
                IconNote(Icons.Outlined.Info, OfflineAccountStrings.skinNote())
            }
        },
    )
}

/** Small badge marking offline accounts in lists and cards. */
@Composable
fun OfflineBadge(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Text(
            OfflineAccountStrings.badge(),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}
