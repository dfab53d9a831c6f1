package com.allavel.launcher.features.modules.ai

/** Thrown when a tool call is declined. */
class ToolDeniedException : Exception("denied")
