package com.allavel.launcher.features.friends

/**
 * Pairs the enabled flag with the poll mode picked from whether the chat
 * or the panel is open.
 */
private class PollModeSelector {
    operator fun invoke(on: Boolean, chat: Boolean, panel: Boolean): Pair<Boolean, ChatPollMode> =
        on to when {
            // Chat wins when both are open, and neither open means background polling.
            chat -> ChatPollMode.CHAT
            panel -> ChatPollMode.PANEL
            else -> ChatPollMode.BACKGROUND
        }
}
