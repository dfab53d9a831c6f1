package com.allavel.launcher.features.modules.host

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets

private suspend fun AiClient.streamBody(
    stream: InputStream,
    onEvent: (AiStreamEvent) -> Unit,
): AiCompletion {
    // Decodes as UTF-8 whatever the platform's default charset is.
    val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
    return readSse(reader, onEvent)
}
