package com.allavel.launcher.features.cloud.api

/** One turn of an assistant chat: sent by the user ([fromUser]) or the assistant, with its [text]. */
data class ChatTurn(val fromUser: Boolean, val text: String)
