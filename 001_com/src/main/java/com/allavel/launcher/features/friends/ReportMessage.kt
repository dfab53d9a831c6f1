package com.allavel.launcher.features.friends

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.Tr

// Reports the message with the selected reason key and the block choice.

internal suspend fun reportMessage(
    chat: FriendChatService,
    message: FriendMessage,
    reason: MutableState<Pair<String, Tr>>,
    block: MutableState<Boolean>,
) = chat.report(message, reason.value.first, block.value)
