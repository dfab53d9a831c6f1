package com.allavel.launcher.features.gameprofiles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OptionCategory(val id: String) {
    /**
     * Serial names equal the ids, so serialized values and ofId share the same strings.
     */
    @SerialName("keybinds") KEYBINDS("keybinds"),
    @SerialName("video") VIDEO("video"),
    @SerialName("sound") SOUND("sound"),
    @SerialName("controls") CONTROLS("controls"),
    @SerialName("other") OTHER("other"),
    @SerialName("instance") INSTANCE("instance");

    companion object {
        /** Categorías por defecto (todas salvo INSTANCE). */
        val DEFAULT: Set<OptionCategory> = setOf(KEYBINDS, VIDEO, SOUND, CONTROLS, OTHER)

        /**
         * Exact, case-sensitive match on id; an unknown id gives null.
         */
        fun ofId(id: String): OptionCategory? = entries.firstOrNull { it.id == id }
    }
}
