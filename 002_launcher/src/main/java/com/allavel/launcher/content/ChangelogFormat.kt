package com.allavel.launcher.content

/** Formato del corpo di un changelog. */
enum class ChangelogFormat { MARKDOWN, HTML }
