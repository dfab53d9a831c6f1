/*
 * Renders one row of the chat list by index, choosing a composable from the entry's kind; tool
 * rows also get a restore action that runs in the services scope and reports failures.
 */
package com.allavel.launcher.features.modules.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Renders one chat entry of the lazy list, picking the composable by the entry's kind. */
class ChatItemContent(
    private val items: List<ChatEntry>,
    private val session: AgentSession,
    private val services: AppServices,
    private val ext: AllavelAiExtension,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or items[index] throws.
        when (val entry = items[index]) {
            is UserChatEntry -> UserBubble(entry)
            is AssistantChatEntry -> AssistantMessage(entry)
            is ToolChatEntry -> ToolCard(
                entry,
                session = session,
                onRestore = {
                    services.scope.launch {
                        // Restore runs on Dispatchers.IO, off the caller's thread; runCatching
                        // turns any exception into a notifier error instead of letting it escape
                        // the launched coroutine.
                        runCatching { withContext(Dispatchers.IO) { ext.restore(entry.id) } }
                            .onFailure { services.notifier.error(it.toUiText()) }
                    }
                },
            )
            is NoticeChatEntry -> NoticeRow(entry)
        }
    }
}
