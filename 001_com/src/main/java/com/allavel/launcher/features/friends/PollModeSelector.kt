package com.allavel.launcher.features.friends

/**
 * Pairs the enabled flag with the chat poll mode: an open chat wins over an open panel,
 * otherwise polling runs in the background mode.
 */
fun pollModeFor(on: Boolean, chat: Boolean, panel: Boolean): Pair<Boolean, ChatPollMode> =
    on to when { chat -> ChatPollMode.CHAT; panel -> ChatPollMode.PANEL; else -> ChatPollMode.BACKGROUND }
