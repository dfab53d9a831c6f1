package com.allavel.launcher.features.compare

/** One line of the comparison report, read from top to bottom. */
sealed interface Line {
    /** A section heading with an optional [note] beside the title. */
    data class Header(val title: String, val note: String? = null) : Line

    /**
     * Line is sealed, so a when over it must handle every row wrapper.
     */
    data class Setting(val row: SettingRow) : Line

    data class Content(val row: ContentRow) : Line

    data class Config(val row: ConfigRow) : Line
}
