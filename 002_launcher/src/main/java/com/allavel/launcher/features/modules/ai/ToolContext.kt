package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.UiText

import java.nio.file.Path

// ── Tool harness ───────────────────────────────────────────────────────────

/**
 * Callbacks passed to a tool while it runs.
 *
 * [approve] suspends while a confirmation for the given summary and details is
 * asked for. [onTrashed] reports a name and a path that was moved to the trash.
 */
class ToolContext(
    val approve: suspend (summary: UiText, details: List<UiText>) -> Unit,
    val onTrashed: (tool: String, trashPath: Path) -> Unit = { _, _ -> },
)
