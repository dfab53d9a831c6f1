package com.allavel.launcher.features.modules.host

/** A piece of a streamed Enzica answer, as it arrives. */
sealed interface AiStreamEvent {
    /** More answer text. */
    data class Content(val text: String) : AiStreamEvent

    /** More reasoning text. */
    data class Reasoning(val text: String) : AiStreamEvent

    /** The model began the tool call at [index], naming [name]. */
    data class ToolCallStarted(val index: Int, val name: String) : AiStreamEvent
}
