package com.allavel.launcher.features.cloud.files

import androidx.compose.ui.graphics.Color

/** Colours used for syntax highlighting: keys, strings, numbers, comments,
 *  keywords, warnings and errors. */
internal data class SyntaxColors(
    val key: Color,
    val string: Color,
    val number: Color,
    val comment: Color,
    val keyword: Color,
    val warn: Color,
    val error: Color,
)
