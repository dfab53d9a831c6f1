package com.allavel.launcher.features.friends

import com.allavel.launcher.i18n.Language
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Date formatting for friend messages/details, using explicit-locale
 * formatters for the chosen [Language]. Same-day messages show a time only;
 * older ones add a medium date.
 */
object FriendDates {
    /** Parses an ISO timestamp defensively (null/blank/garbage → null). */
    private fun instant(iso: String?): Instant? {
        if (iso == null) return null
        // Instant.parse throws on blank or malformed text, and runCatching turns that into null.
        return runCatching { Instant.parse(iso) }.getOrNull()
    }

    /**
     * Conversation message timestamp: time-of-day when it's today, otherwise a
     * medium date plus time. [zone]/[today] can be passed in explicitly.
     */
    fun messageTime(
        iso: String,
        language: Language,
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): String {
        // An unparseable timestamp renders as an empty string rather than throwing.
        val instant = instant(iso) ?: return ""
        val at = instant.atZone(zone)
        val timeOfDay =
            DateTimeFormatter
                .ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(language.locale)
                .format(at)
        // "Today" is judged in [zone]. For example, 23:30Z is already the next day in UTC+2, so
        // [today] must come from the same zone.
        if (at.toLocalDate() == today) return timeOfDay
        val date =
            DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(language.locale)
                .format(at)
        // The ", " separator is fixed rather than taken from the locale.
        return "$date, $timeOfDay"
    }

    /** Medium date without time, or null when [iso] can't be parsed. */
    fun date(
        iso: String?,
        language: Language,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        // Unlike messageTime, parse failure here yields null rather than an empty string.
        val instant = instant(iso) ?: return null
        return DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(language.locale)
            .format(instant.atZone(zone))
    }

    /** Epoch-millis variant. */
    fun date(
        epochMs: Long,
        language: Language,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String =
        DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(language.locale)
            .format(Instant.ofEpochMilli(epochMs).atZone(zone))
}
