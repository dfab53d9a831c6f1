package com.allavel.launcher.features.modules.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Contenido de `items(index)` para el listado de entradas del chat.
 */
private class AllavelAiChatItemContent(
    private val items: List<ChatEntry>,
    private val session: AgentSession,
    private val services: AppServices,
    private val ext: AllavelAiExtension,
) {
    /**
     * GlobalScope ties the restore job to no composition, so it keeps running after this item
     * scrolls away or leaves the screen. The remembered callback is rebuilt only when services,
     * ext or entry change.
     */
    @OptIn(DelicateCoroutinesApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val entry = items[index]) {
            is UserChatEntry -> UserBubble(entry)
            is AssistantChatEntry -> AssistantMessage(entry)
            is ToolChatEntry ->
                ToolCard(
                    entry,
                    session,
                    onRestore = remember<() -> Unit>(services, ext, entry) {
                        { GlobalScope.launch { RestoreToolEntryJob(services, ext, entry)(this) } }
                    },
                )
            is NoticeChatEntry -> NoticeRow(entry)
        }
    }
}
