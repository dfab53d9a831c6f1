package com.allavel.launcher.features.cloud.console

import kotlinx.coroutines.channels.ChannelResult

// A closed or failed channel yields the "\u0000closed" marker instead of a text.
internal fun channelResultText(result: ChannelResult<String>): String =
    result.getOrNull() ?: "\u0000closed"
