package com.allavel.launcher.features.cloud.files

// Languages the file editor can highlight.
enum class SyntaxLanguage { JSON, YAML, PROPERTIES, SCRIPT, LOG, PLAIN }
