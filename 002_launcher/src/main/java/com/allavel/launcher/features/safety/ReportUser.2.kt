package com.allavel.launcher.features.safety

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.friends.FriendsLogic
import com.allavel.launcher.features.friends.FriendsService
import com.allavel.launcher.features.friends.FriendsStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.AlertDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Report a user: files an abuse report and, optionally, blocks them right away.
 */
@Composable
fun ReportUserDialog(
    services: AppServices,
    userId: String,
    name: String,
    context: String,
    onDismiss: () -> Unit,
    messageId: String? = null,
) {
    val lang = LocalLanguage.current
    // The first reason in REASONS is the default, so the Send button always has a reason to
    // submit.
    var reason by remember { mutableStateOf(ReportStrings.REASONS.first()) }
    var note by remember { mutableStateOf("") }
    var alsoBlock by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                // outlive the dialog: the result toast matters after it closes
                services.scope.launch {
                    // A blank or whitespace-only note is sent as null. reason.first is the value
                    // sent to the server, and reason.second is only the label.
                    services.reportUser(services, userId, name, reason.first, context,
                        note.takeIf { it.isNotBlank() }, messageId, alsoBlock)
                }
            }) { Text(ReportStrings.send()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(ReportStrings.cancel()) }
        },
        title = { Text(ReportStrings.title(name)) },
        text = {
            Column(Modifier.widthIn(min = 320.dp, max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(ReportStrings.body(name))
                Selector(
                    label = FriendsStrings.reportReason(),
                    options = ReportStrings.REASONS,
                    selected = reason,
                    labelOf = { it.second.resolve(lang) },
                    onSelect = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(500) },
                    label = { Text(FriendsStrings.reportNote()) },
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    Modifier.toggleable(value = alsoBlock, role = Role.Checkbox, onValueChange = { alsoBlock = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null because the Row's toggleable handles the click, so
                    // the whole row is one tap target and one checkbox for accessibility.
                    Checkbox(checked = alsoBlock, onCheckedChange = null)
                    Spacer(Modifier.width(8.dp))
                    Text(FriendsStrings.alsoBlock(name))
                }
            }
        },
    )
}

/** File the report, then toast. */
suspend fun SafetyServices.reportUser(
    services: AppServices,
    userId: String,
    name: String,
    reason: String,
    context: String,
    note: String?,
    messageId: String?,
    block: Boolean,
): Boolean {
    return try {
        val res = services.allavel.authorized {
            client.reportUser(it, userId, reason, context, note, messageId, block)
        }
        // The friends list is refreshed only when the server reports the block as done, and any
        // refresh failure is ignored so that a report already filed never ends in an error toast.
        if (res.blocked) runCatching { FriendsService.of(services).refresh() }
        // The toast follows res.blocked from the server, not the alsoBlock the user asked for.
        services.notifier.info(
            if (res.blocked) UiText.of(ReportStrings.sentBlocked, name) else UiText.of(ReportStrings.sent),
        )
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        services.notifier.error(FriendsLogic.errorText(e))
        false
    }
}
