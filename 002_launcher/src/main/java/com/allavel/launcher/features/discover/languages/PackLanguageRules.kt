package com.allavel.launcher.features.discover.languages

import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.i18n.Language

/**
 * Pure pack-language matching rules: the ≥90% rule, locale ordering, most-covered languages,
 * catalog filtering and the badge text.
 */
object PackLanguageRules {

    /** ≥90% of text-bearing mods must cover a locale for it to count as supported. */
    const val THRESHOLD = 0.90

    /** Max project ids worth probing per bounded auto-exhaust window. */
    const val MAX_IDS = 20

    /** Auto-exhaust thresholds. */
    const val MIN_VISIBLE = 10
    const val MAX_AUTO_PAGES = 5

    /** Don't auto-fetch more while more than this many probes are still in flight. */
    const val MAX_CHECKING_FOR_MORE = 5

    /** Minecraft locale codes offered in the picker, English first. [localesFor] moves the
     *  locale matching the active UI language to the top. */
    val LOCALES: List<McLocale> = listOf(
        McLocale("en_us", "English (US)"),
        McLocale("es_es", "Español (España)"),
        McLocale("fr_fr", "Français"),
        McLocale("de_de", "Deutsch"),
        McLocale("pt_br", "Português (Brasil)"),
        McLocale("it_it", "Italiano"),
        McLocale("pl_pl", "Polski"),
        McLocale("ru_ru", "Русский"),
        McLocale("tr_tr", "Türkçe"),
        McLocale("ja_jp", "日本語"),
        McLocale("zh_cn", "简体中文"),
        McLocale("ko_kr", "한국어"),
        McLocale("en_gb", "English (UK)"),
        McLocale("es_mx", "Español (México)"),
        McLocale("es_ar", "Español (Argentina)"),
        McLocale("fr_ca", "Français (Canada)"),
        McLocale("pt_pt", "Português (Portugal)"),
        McLocale("uk_ua", "Українська"),
        McLocale("be_by", "Беларуская"),
        McLocale("kk_kz", "Қазақша"),
        McLocale("zh_tw", "繁體中文（台灣）"),
        McLocale("zh_hk", "繁體中文（香港）"),
        McLocale("nl_nl", "Nederlands"),
        McLocale("sv_se", "Svenska"),
        McLocale("no_no", "Norsk"),
        McLocale("da_dk", "Dansk"),
        McLocale("fi_fi", "Suomi"),
        McLocale("cs_cz", "Čeština"),
        McLocale("sk_sk", "Slovenčina"),
        McLocale("hu_hu", "Magyar"),
        McLocale("ro_ro", "Română"),
        McLocale("bg_bg", "Български"),
        McLocale("sr_sp", "Српски"),
        McLocale("hr_hr", "Hrvatski"),
        McLocale("el_gr", "Ελληνικά"),
        McLocale("lt_lt", "Lietuvių"),
        McLocale("lv_lv", "Latviešu"),
        McLocale("et_ee", "Eesti"),
        McLocale("ca_es", "Català"),
        McLocale("vi_vn", "Tiếng Việt"),
        McLocale("id_id", "Bahasa Indonesia"),
        McLocale("ms_my", "Bahasa Melayu"),
        McLocale("fil_ph", "Filipino"),
        McLocale("th_th", "ไทย"),
        McLocale("ar_sa", "العربية"),
        McLocale("he_il", "עברית"),
        McLocale("fa_ir", "فارسی"),
    )

    private val byCode = LOCALES.associateBy { it.code }

    /** The picker list for the active launcher UI [Language]: the matching Minecraft locale
     *  comes first, the rest keep their canonical order. Without a match, [LOCALES] as is. */
    fun localesFor(ui: com.allavel.launcher.i18n.Language): List<McLocale> {
        // An unknown or unmapped UI locale yields the shared LOCALES list unchanged.
        val preferred = byCode[ui.minecraftLocale] ?: return LOCALES
        return buildList {
            add(preferred)
            LOCALES.forEach { if (it != preferred) add(it) }
        }
    }

    /** Human-readable language name for a locale code. Unknown codes render as the raw code. */
    fun nameOf(code: String): String = byCode[code]?.nativeName ?: code

    /**
     * The pattern is anchored, so only exactly 8 ASCII letters or digits match.
     */
    private val MODRINTH_ID = Regex("^[A-Za-z0-9]{8}$")

    /** Modrinth project ids are 8 alphanumeric chars. */
    fun isProjectId(id: String): Boolean = MODRINTH_ID.matches(id)

    /** Whole-number (truncated) percentage for [locale]; 100 for a pack without text mods. */
    fun percent(data: PackLanguagesDto, locale: String): Int =
        if (data.textMods <= 0) 100
        else ((data.coverage[locale] ?: 0) * 100L / data.textMods).toInt()

    /** True when [locale] is supported: a text-less pack supports every locale; otherwise ≥ 90%. */
    fun supports(data: PackLanguagesDto, locale: String): Boolean {
        // A pack without text mods is supported for every locale. This also avoids dividing by
        // zero, matching percent's 100.
        if (data.textMods <= 0) return true
        // The cutoff uses the exact ratio, not the truncated percent. For example, 9 of 10 mods
        // gives 0.9, which is supported, while 17 of 19 gives about 0.895, which is not (shown as
        // 89%).
        return (data.coverage[locale] ?: 0).toDouble() / data.textMods >= THRESHOLD
    }

    /** Languages to show first, most-covered first (ties broken by locale code for stability),
     *  with [first], when given, placed at the head. At most [max] entries. */
    fun topLocales(data: PackLanguagesDto, first: String?, max: Int = 8): List<Pair<String, Int>> {
        val sorted = data.coverage.keys.sortedWith(
            compareByDescending<String> { data.coverage[it] ?: 0 }.thenBy { it },
        )
        // distinct drops the later copy when [first] is also a coverage key. A [first] missing
        // from coverage is still listed, at 0% unless the pack has no text mods.
        val ordered = (listOfNotNull(first) + sorted).distinct()
        // When [first] is given, it takes one of the [max] slots from the most-covered list.
        return ordered.take(max).map { it to percent(data, it) }
    }

    /** A filtered view of a page. [unfiltered] = the language filter is failing open. */
    data class View(
        val visible: List<SearchHit>,
        val checking: Int,
        val hidden: Int,
        val unfiltered: Boolean,
    )

    /**
     * Whether the auto-exhaust loop should fetch another page: only when the view is not
     * unfiltered, nothing is loading, the end wasn't reached, there is no error, fewer than
     * [MAX_AUTO_PAGES] pages were auto-loaded, fewer than [MIN_VISIBLE] hits are visible and
     * at most [MAX_CHECKING_FOR_MORE] probes are still checking.
     */
    fun shouldLoadMore(
        view: View,
        loading: Boolean,
        endReached: Boolean,
        hasError: Boolean,
        autoPages: Int,
    ): Boolean = !view.unfiltered &&
        !loading && !endReached && !hasError &&
        autoPages < MAX_AUTO_PAGES &&
        view.visible.size < MIN_VISIBLE &&
        view.checking <= MAX_CHECKING_FOR_MORE

    /**
     * What to show for the current [locale] given the page [hits] and their probe [states]
     * (absent ⇒ checking). A pack is visible only when ready and it supports [locale]. When
     * the API is down and no hit is ready, the list is shown unfiltered.
     */
    fun filter(
        hits: List<SearchHit>,
        states: Map<String, PackLanguageState>,
        locale: String,
        apiDown: Boolean,
    ): View {
        // Fail open only while no hit on the page is Ready. Once any probe succeeds, filtering
        // resumes and hits without a Ready state are counted as checking or hidden instead.
        if (apiDown && hits.none { states[it.projectId] is PackLanguageState.Ready }) {
            // With unfiltered set, shouldLoadMore always returns false, so an API outage never
            // triggers auto-fetching.
            return View(hits, checking = 0, hidden = 0, unfiltered = true)
        }
        val visible = ArrayList<SearchHit>()
        var checking = 0
        var hidden = 0
        for (hit in hits) {
            when (val s = states[hit.projectId]) {
                // A hit with no recorded state is counted as checking, not hidden. This keeps
                // shouldLoadMore waiting on probes that have not started yet.
                null, is PackLanguageState.Checking -> checking++
                is PackLanguageState.Ready -> if (supports(s.data, locale)) visible += hit else hidden++
                is PackLanguageState.Unavailable -> hidden++
            }
        }
        // visible.size + checking + hidden always equals hits.size here.
        return View(visible, checking, hidden, unfiltered = false)
    }

    /**
     * For example, "Deutsch 95%". An unknown code renders as the raw code.
     */
    fun badge(data: PackLanguagesDto, locale: String): String =
        "${nameOf(locale)} ${percent(data, locale)}%"

}
