/*
 * Stores the user's language choice; each non-AUTO constant converts to and from the Language of
 * the same name via valueOf.
 */
package com.allavel.launcher.i18n

import kotlinx.serialization.Serializable

// What the user chose; AUTO follows the device locale.
@Serializable
enum class LanguagePreference {
    AUTO,
    EN,
    ES,
    FR,
    DE,
    PT_BR,
    IT,
    PL,
    RU,
    TR,
    JA,
    ZH_CN,
    KO,
    ;

    /**
     * AUTO is detected again from the current default locale on each call.
     */
    fun resolve(): Language =
        if (this == AUTO) Language.detect() else Language.valueOf(name)

    val language: Language?
        get() = if (this == AUTO) null else Language.valueOf(name)

    companion object {
        fun of(language: Language): LanguagePreference =
            valueOf(language.name)
    }
}
