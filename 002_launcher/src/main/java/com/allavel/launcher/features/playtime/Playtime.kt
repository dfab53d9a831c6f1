package com.allavel.launcher.features.playtime

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Pure playtime math — zone-explicit and side-effect free.
 *
 * Session detail is kept 30 days, the daily rollups it leaves behind 24 months;
 * past that everything collapses to nothing.
 */
object Playtime {

    /**
     * Splits [start, end) into local-calendar-day slices, so a session running
     * past midnight lands partly on each of its days instead of getting
     * credited wholesale to the day it began. DST is handled by deriving each
     * boundary from the current slice's local date rather than adding a fixed
     * 24 hours, so a day that is shorter or longer than usual still ends at
     * the next local midnight.
     */
    fun splitByDay(start: Long, end: Long, zone: ZoneId): Map<LocalDate, Long> {
        // An empty or reversed range yields no days.
        if (end <= start) return emptyMap()
        val out = mutableMapOf<LocalDate, Long>()
        var cursor = start
        while (cursor < end) {
            val day = Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate()
            val next = day.plusDays(1)
                .atStartOfDay(zone).toInstant().toEpochMilli().coerceAtMost(end)
            // Each slice is truncated to whole seconds, so a 1,500 ms slice counts as 1 s and the
            // remainder is not carried forward.
            out.merge(day, (next - cursor) / 1000, Long::plus)
            cursor = next
        }
        return out
    }

    /**
     * Sessions older than [KEEP_SESSIONS_DAYS] fold into the day totals (re-split
     * at midnight, so a distilled session keeps its exact daily distribution)
     * and drop out of the list; day totals older than [KEEP_DAYS] forget
     * everything. Open sessions are never touched — they are still running.
     */
    fun compact(file: SessionsFile, now: Long, zone: ZoneId): SessionsFile {
        // This uses fixed 24-hour days, independent of zone: 30 × 86_400_000 = 2_592_000_000 ms
        // before now.
        val cutoff = now - KEEP_SESSIONS_DAYS * 86_400_000L
        val (old, recent) = file.sessions.partition { !it.open && it.end < cutoff }
        val oldestDay = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            .minusDays(KEEP_DAYS).toString()
        // Day strings are ISO yyyy-MM-dd, so string order matches date order. With nothing to fold
        // or expire, the same file is returned unchanged.
        if (old.isEmpty() && file.daily.none { it.day < oldestDay }) return file

        // Totals are keyed by day, instance and server, so a null server stays separate from named
        // ones.
        val totals = mutableMapOf<Triple<String, String, String?>, Long>()
        for (d in file.daily) totals.merge(Triple(d.day, d.instanceId, d.server), d.seconds, Long::plus)
        for (s in old) for ((day, sec) in splitByDay(s.start, s.end, zone)) {
            totals.merge(Triple(day.toString(), s.instanceId, s.server), sec, Long::plus)
        }
        // Drops days before the cutoff and any zero totals left by sub-second sessions.
        val daily = totals
            .filter { it.key.first >= oldestDay && it.value > 0 }
            .map { (k, v) -> DayTotal(k.first, k.second, k.third, v) }
            .sortedBy { it.day }
        return file.copy(sessions = recent, daily = daily)
    }

    fun stats(file: SessionsFile, live: List<PlaySession>, now: Long, zone: ZoneId): PlaytimeStats {
        val perDay = hashMapOf<LocalDate, Long>()
        val perServer = hashMapOf<String, Long>()
        for (d in file.daily) {
            val date = LocalDate.parse(d.day)
            perDay.merge(date, d.seconds, Long::plus)
            // Day totals without a server count toward days but not toward the server ranking.
            d.server?.let { perServer.merge(it, d.seconds, Long::plus) }
        }
        // Recent sessions plus whatever is live right now — the running server
        // shows up before its session ever closes.
        for (s in file.sessions + live) {
            val split = splitByDay(s.start, s.end, zone)
            split.forEach { (d, sec) -> perDay.merge(d, sec, Long::plus) }
            val total = split.values.sum()
            s.server?.let { perServer.merge(it, total, Long::plus) }
        }

        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val daysSeries = (6 downTo 0).map { today.minusDays(it.toLong()) }
            .map { it to ((perDay[it]) ?: 0L) }
        // Weeks start on Monday. The series runs oldest first and ends with the current, partial
        // week.
        val thisWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val weeksSeries = (7 downTo 0).map { thisWeek.minusWeeks(it.toLong()) }
            .map { w -> w to (0L..6L).sumOf { (perDay[w.plusDays(it)]) ?: 0L } }

        return PlaytimeStats(
            todaySeconds = (perDay[today]) ?: 0L,
            last7 = daysSeries,
            last8Weeks = weeksSeries,
            top = perServer
                .filter { it.value > 0 }
                .map { (k, v) -> ServerTime(k, v) }
                .sortedByDescending { it.seconds },
        )
    }

    const val KEEP_SESSIONS_DAYS = 30L
    const val KEEP_DAYS = 730L
}
