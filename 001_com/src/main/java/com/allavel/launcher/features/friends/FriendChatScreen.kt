package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.features.safety.SafeMessageText
import kotlinx.coroutines.launch

/**
 * The direct-message chat with one friend: transcript (older pages on demand), report per
 * message, and the input. While shown, the chat counts as open: its messages are read and the
 * poll runs at the chat cadence.
 */
@Composable
fun FriendChatScreen(context: FeatureContext, friendId: String) {
    val services = context.services
    val friends = remember(services) { FriendsService.of(services) }
    val chat = remember(services) { FriendChatService.of(services) }
    val state by chat.state.collectAsState()
    val friendsState by friends.state.collectAsState()
    val scope = rememberCoroutineScope()
    val me = friendsState.overview?.me?.userId
    val name = friends.nameOf(friendId)
    val messages = state.conversations[friendId].orEmpty()
    val text = remember(friendId) { mutableStateOf("") }
    var reporting by remember { mutableStateOf<FriendMessage?>(null) }
    var sharing by remember { mutableStateOf(false) }
    val list = rememberLazyListState()
    val compact = context.windowSize.isCompact
    val padding = if (compact) 16.dp else 28.dp

    DisposableEffect(friendId) {
        chat.chatShown(friendId)
        ChatDisposable(chat, friendId)
    }
    LaunchedEffect(friendId) { pollAndLoad(chat, friendId) }
    // New messages while open are read at once and scrolled into view.
    LaunchedEffect(friendId, messages.size) {
        if (messages.isNotEmpty()) {
            chat.markRead(friendId)
            list.scrollToItem(messages.size)
        }
    }

    Column(Modifier.fillMaxSize().pageWidth().padding(horizontal = padding)) {
        Spacer(Modifier.height(20.dp))
        ScreenHeader(FriendsStrings.chatTitle(name), navigator = context.navigator) {
            TextButton(onClick = { sharing = true }) { Text(FriendsStrings.shareSetup()) }
        }
        state.error?.let { ErrorBanner(it.text(), onRetry = { chat.pollSoon() }) }
        if (friendId in state.unavailable) Text(FriendsStrings.chatNotFriends(), style = MaterialTheme.typography.bodyMedium)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                if (state.hasOlder[friendId] == true) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        TextButton(onClick = { scope.launch { loadOlderMessages(chat, friendId) } }) {
                            Text(FriendsStrings.loadOlder())
                        }
                    }
                } else if (messages.isEmpty() && friendId in state.loaded) {
                    Text(FriendsStrings.chatEmpty(), style = MaterialTheme.typography.bodyMedium)
                }
            }
            items(messages, key = { it.id }) { message ->
                MessageBubble(message, mine = message.from == me, name = name, onReport = { reporting = message })
                // A friend's setup offer can be imported as a modpack.
                if (message.from != me && message.shareCode != null) {
                    TextButton(onClick = { SetupSharing.importOffer(services, message) }) { Text(FriendsStrings.importSetup()) }
                }
                // A friend's request for my setup opens the share dialog.
                if (message.from != me && message.kind == "setup_request") {
                    TextButton(onClick = { sharing = true }) { Text(FriendsStrings.shareSetup()) }
                }
            }
        }
        MessageInput(chat, friendId, name, text, sending = "send:$friendId" in state.sending)
        Spacer(Modifier.height(16.dp))
    }

    reporting?.let { message ->
        ReportDialog(chat, message, name, onDismiss = { reporting = null })
    }
    if (sharing) ShareSetupDialog(context, friendId, name, onDismiss = { sharing = false })
}

/** Picks an instance and shares its setup with [friendId] as a modpack share code over the chat. */
@Composable
private fun ShareSetupDialog(context: FeatureContext, friendId: String, name: String, onDismiss: () -> Unit) {
    val services = context.services
    val instances by services.instances.state.collectAsState()
    val running by services.launcher.running.collectAsState()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    var picked by remember { mutableStateOf(SetupSharing.suggest(instances.instances, null, running)?.id) }
    val inst = instances.instances.firstOrNull { it.id == picked }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(FriendsStrings.shareSetupTitle(name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(FriendsStrings.shareSetupBody(), style = MaterialTheme.typography.bodyMedium)
                Selector(
                    FriendsStrings.shareSetupInstance(),
                    instances.instances.map { it.id },
                    picked,
                    { id: String -> instances.instances.firstOrNull { it.id == id }?.name ?: id },
                    { picked = it },
                    Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = inst != null && !busy.value,
                onClick = {
                    val chosen = inst ?: return@TextButton
                    busy.value = true
                    scope.launch { shareSetup(services, friendId, chosen, busy, onDismiss) }
                },
            ) { Text(FriendsStrings.shareSetup()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}

@Composable
private fun MessageBubble(message: FriendMessage, mine: Boolean, name: String, onReport: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Card(
            Modifier.widthIn(max = 520.dp),
            colors = if (mine) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            else CardDefaults.cardColors(),
        ) {
            SelectionContainer {
                SafeMessageText(message.text, incoming = !mine) { text ->
                    Text(
                        when (message.kind) {
                            // A setup frame carries no text; the offer names its pack by share code.
                            "setup_offer" -> if (mine) FriendsStrings.setupOfferOut(text.ifBlank { message.shareCode.orEmpty() })
                            else FriendsStrings.setupOfferIn(name, text.ifBlank { message.shareCode.orEmpty() })
                            "setup_request" -> if (mine) FriendsStrings.setupRequestOut() else FriendsStrings.setupRequestIn(name)
                            else -> ChatRules.clean(text)
                        },
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // Only the friend's messages can be reported.
        if (!mine) {
            Box {
                TooltipIconButton(
                    icon = Icons.Outlined.MoreVert,
                    contentDescription = FriendsStrings.messageOptions(),
                    action = { menu = true },
                )
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text(FriendsStrings.report()) }, onClick = { menu = false; onReport() })
                }
            }
        }
    }
}

@Composable
private fun MessageInput(chat: FriendChatService, friendId: String, name: String, text: MutableState<String>, sending: Boolean) {
    val scope = rememberCoroutineScope()
    val length = ChatRules.codePoints(text.value)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            placeholder = { Text(FriendsStrings.messageField(name)) },
            isError = length > ChatRules.MAX_CHARS,
            supportingText = if (length > ChatRules.MAX_CHARS) {
                { Text(FriendsStrings.messageTooLong(length, ChatRules.MAX_CHARS)) }
            } else null,
            maxLines = 5,
            modifier = Modifier.weight(1f),
        )
        AccentButton(
            FriendsStrings.sendMessage(),
            onClick = {
                val toSend = text.value
                // The input is cleared only when the send went through.
                scope.launch { submitMessage({ chat.send(friendId, it) }, toSend, text) }
            },
            enabled = !sending && ChatRules.sendable(text.value),
        )
    }
}

@Composable
private fun ReportDialog(chat: FriendChatService, message: FriendMessage, name: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf<Pair<String, Tr>>(FriendChatService.REPORT_REASONS.first()) }
    val block = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(FriendsStrings.reportTitle()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(FriendsStrings.reportBody(name), style = MaterialTheme.typography.bodyMedium)
                Text(FriendsStrings.reportReason(), style = MaterialTheme.typography.labelLarge)
                FriendChatService.REPORT_REASONS.forEach { option ->
                    RadioRow(reason.value.first == option.first, option.second(), onClick = { reason.value = option })
                }
                CheckRow(block.value, FriendsStrings.alsoBlock(name), onCheckedChange = { block.value = it })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                scope.launch { reportMessage(chat, message, reason, block) }
            }) { Text(FriendsStrings.report()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(com.allavel.launcher.i18n.CommonStrings.cancel()) } },
    )
}
