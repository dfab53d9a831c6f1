package com.allavel.launcher.features.modules.ai

/** Message the user sent, with the instance selected when it was sent. */
data class UserChatEntry(
    override val id: Long,
    val text: String,
    val instanceName: String?,
) : ChatEntry
