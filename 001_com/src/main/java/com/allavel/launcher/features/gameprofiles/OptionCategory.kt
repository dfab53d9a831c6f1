/*
 * Lists the categories of options.txt lines, each carrying a string id, and lets callers map a
 * stored id back to a category or take the default set.
 */
package com.allavel.launcher.features.gameprofiles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Категории строк options.txt.
 */
@Serializable
enum class OptionCategory(
    val id: String,
) {
    /**
     * Each serial name repeats the constructor id, so serialized values and ofId lookups agree;
     * change both together.
     */
    @SerialName("keybinds")
    KEYBINDS("keybinds"),

    @SerialName("video")
    VIDEO("video"),

    @SerialName("sound")
    SOUND("sound"),

    @SerialName("controls")
    CONTROLS("controls"),

    @SerialName("other")
    OTHER("other"),

    /** Не входит в [DEFAULT]. */
    @SerialName("instance")
    INSTANCE("instance"),
    ;

    companion object {
        /** Категории по умолчанию (без [INSTANCE]). */
        val DEFAULT: Set<OptionCategory> =
            setOf(KEYBINDS, VIDEO, SOUND, CONTROLS, OTHER)

        /**
         * Exact, case-sensitive match over all entries; unknown ids give null rather than
         * throwing.
         */
        fun ofId(id: String): OptionCategory? = entries.firstOrNull { it.id == id }
    }
}
