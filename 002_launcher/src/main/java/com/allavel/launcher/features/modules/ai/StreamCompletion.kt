package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.host.AiCompletion
import com.allavel.launcher.features.modules.host.AiStreamEvent

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonObject

/**
 * Streamed text and reasoning accumulate in the caller's builders, so they keep the partial
 * output.
 */
internal suspend fun AllavelAiExtension.streamCompletion(
    body: JsonObject,
    text: StringBuilder,
    reasoning: StringBuilder,
    last: Ref.LongRef,
    entryId: Long,
): AiCompletion = host.aiClient.stream(body) { ev ->
    when (ev) {
        is AiStreamEvent.Content -> text.append(ev.text)
        is AiStreamEvent.Reasoning -> reasoning.append(ev.text)
        is AiStreamEvent.ToolCallStarted -> Unit
    }
    // Runs after every event, tool-call starts included, always unforced.
    completePublish(last, entryId, text, reasoning, force = false)
}
