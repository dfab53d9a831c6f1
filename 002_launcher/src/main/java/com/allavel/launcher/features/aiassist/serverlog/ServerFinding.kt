package com.allavel.launcher.features.aiassist.serverlog

import com.allavel.launcher.i18n.UiText

/**
 * One triaged problem. [evidence] is the log line that backs it, if any; [id] identifies the finding.
 */
data class ServerFinding(
    val id: String,
    val title: UiText,
    val detail: UiText,
    val fix: UiText,
    val evidence: String?,
)
