package com.allavel.launcher.features.cloud.api

/** One line of in-game chat: its [time] as sent, if any, and the [message] text. */
data class ChatMessage(val time: String?, val message: String)
