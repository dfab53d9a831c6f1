/*
 * Turns timestamps, durations, memory sizes, counts and byte totals into short display strings for
 * the launcher UI. Localized wording comes from CommonStrings resolved for the caller's Language,
 * and the object holds no state.
 */
package com.allavel.launcher.ui.components

import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Language
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object Formatters {

    fun relativeTime(epochMillis: Long?, language: Language, now: Long = System.currentTimeMillis()): String {
        if (epochMillis == null) return CommonStrings.never.resolve(language)
        // Integer division truncates, so 119 seconds counts as 1 minute; a future timestamp gives
        // a negative count and lands in the first branch.
        val minutes = (now - epochMillis) / 60_000
        return when {
            minutes < 1 -> CommonStrings.justNow.resolve(language)
            minutes < 60 -> CommonStrings.minutesAgo.resolve(language, minutes)
            // Hours also truncate, so 150 minutes shows as 2 hours.
            minutes < 24 * 60 -> CommonStrings.hoursAgo.resolve(language, minutes / 60)
            else -> CommonStrings.daysAgo.resolve(language, minutes / (24 * 60))
        }
    }

    /** Playtime as hours and minutes, or minutes alone under an hour. */
    fun playtime(seconds: Long, language: Language): String {
        val mins = seconds / 60
        // Leftover seconds are dropped, so 3725 seconds gives 62 minutes, shown as 1 hour 2
        // minutes.
        return if (mins >= 60) {
            CommonStrings.hoursMinutes.resolve(language, mins / 60, mins % 60)
        } else {
            CommonStrings.minutes.resolve(language, mins)
        }
    }

    fun memoryMb(mb: Int): String = when {
        // Exact multiples show whole units, so 2048 gives "2 GB" and 1536 gives "1.5 GB" in the
        // default locale.
        mb >= 1024 && mb % 1024 == 0 -> "${mb / 1024} GB"
        mb >= 1024 -> "%.1f GB".format(mb / 1024.0)
        else -> "$mb MB"
    }

    /** K/M/B shorthand. */
    fun compactCount(n: Long): String = when {
        // Locale.ROOT keeps a dot separator, so 1_240_000 gives "1.2M"; negatives fall through to
        // plain digits.
        n >= 1_000_000_000 -> String.format(Locale.ROOT, "%.1fB", n / 1_000_000_000.0)
        n >= 1_000_000 -> String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0)
        n >= 1_000 -> String.format(Locale.ROOT, "%.1fK", n / 1_000.0)
        else -> n.toString()
    }

    /** ISO-8601 → localized date/time for the given language (local zone). */
    fun dateTime(iso: String, language: Language): String = runCatching {
        // If parsing fails, the input's first 16 characters are shown with 'T' replaced by a
        // space.
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(language.locale)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrElse { iso.take(16).replace('T', ' ') }

    fun bytes(bytes: Long): String = BackgroundTasks.formatBytes(bytes)
}
