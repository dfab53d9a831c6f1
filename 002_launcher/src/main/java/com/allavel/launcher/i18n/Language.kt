/*
 * Lists the selectable languages, each with its tag, native and English names, locale tag and a
 * lowercase, underscore-separated Minecraft locale code; all but English and Spanish are marked
 * beta. The companion maps a device Locale or a stored tag back to a constant, falling back to
 * English when nothing matches.
 */
package com.allavel.launcher.i18n

import java.util.Locale

// `en` and `es` carry their text inline at every Tr; the rest carry it in a catalog.
enum class Language(
    val tag: String,
    val nativeName: String,
    val englishName: String,
    val localeTag: String,
    val minecraftLocale: String,
    val beta: Boolean = false,
) {
    EN("en", "English", "English", "en-US", "en_us"),
    ES("es", "Español", "Spanish (Spain)", "es-ES", "es_es"),
    FR("fr", "Français", "French (France)", "fr-FR", "fr_fr", beta = true),
    DE("de", "Deutsch", "German (Germany)", "de-DE", "de_de", beta = true),
    /**
     * This tag includes a region, so detect's generic branch, which compares only the bare
     * language code, never picks it; the pt branch does.
     */
    PT_BR("pt-BR", "Português (Brasil)", "Brazilian Portuguese", "pt-BR", "pt_br", beta = true),
    IT("it", "Italiano", "Italian (Italy)", "it-IT", "it_it", beta = true),
    PL("pl", "Polski", "Polish", "pl-PL", "pl_pl", beta = true),
    RU("ru", "Русский", "Russian", "ru-RU", "ru_ru", beta = true),
    TR("tr", "Türkçe", "Turkish", "tr-TR", "tr_tr", beta = true),
    JA("ja", "日本語", "Japanese", "ja-JP", "ja_jp", beta = true),
    ZH_CN("zh-CN", "简体中文", "Simplified Chinese (China)", "zh-CN", "zh_cn", beta = true),
    KO("ko", "한국어", "Korean", "ko-KR", "ko_kr", beta = true),
    ;

    val locale: Locale get() = Locale.forLanguageTag(tag)

    /**
     * True for every language other than EN and ES, the two whose text is inline in each Tr.
     */
    val machineTranslated: Boolean get() = this != EN && this != ES

    /**
     * Examples for detect: zh-TW has no script and country TW, so it gives EN; zh-Hant-CN gives
     * EN; zh-Hans-TW gives ZH_CN; an unlisted language such as nl gives EN.
     */
    companion object {
        // Portuguese maps to Brazilian Portuguese.
        fun detect(locale: Locale = Locale.getDefault()): Language = when (locale.language.lowercase()) {
            "pt" -> PT_BR
            // Traditional Chinese locales (Hant script, or Taiwan/Hong Kong/Macau without a script) fall back to English.
            "zh" -> if (locale.script.equals("Hant", ignoreCase = true) ||
                (locale.script.isEmpty() && locale.country.uppercase() in setOf("TW", "HK", "MO"))
            ) EN else ZH_CN
            else -> entries.firstOrNull { it.tag == locale.language.lowercase() } ?: EN
        }

        /**
         * Matches the full tag ignoring case, so pt-br finds PT_BR, but pt returns null.
         */
        fun byTag(tag: String): Language? = entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) }
    }
}
