package com.allavel.launcher.features.modules.ai

/** Where one tool call stands, as shown on its card. */
enum class ToolStatus { PREPARING, AWAITING_APPROVAL, RUNNING, DONE, FAILED, DENIED, CANCELLED }
