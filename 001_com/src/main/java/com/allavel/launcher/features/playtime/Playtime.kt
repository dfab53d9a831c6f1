package com.allavel.launcher.features.playtime

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** Méthodes pures du suivi de temps de jeu — découpage par jour, compaction, statistiques. */
object Playtime {

    /** Jours de sessions détaillées conservées dans le fichier. */
    const val KEEP_SESSIONS_DAYS = 30L

    /** Jours de totaux quotidiens conservés dans le fichier. */
    const val KEEP_DAYS = 730L

    /**
     * Découpe un intervalle [start, end) aux minuits de la zone donnée et renvoie le temps écoulé
     * (en secondes) dans chaque jour civil. Les heures d'un jour représentent donc le temps passé
     * entre 00:00 et 23:59 ce jour-là.
     */
    fun splitByDay(start: Long, end: Long, zone: ZoneId): Map<LocalDate, Long> {
        if (end <= start) return emptyMap()
        val out = LinkedHashMap<LocalDate, Long>()
        var cursor = start
        while (cursor < end) {
            val day = Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate()
            // Next midnight comes from the zone, not start + 86 400 000, so 23- and 25-hour DST
            // days split correctly.
            val next = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val stop = minOf(end, next)
            // Integer division drops sub-second remainders per day segment, e.g. 90 500 ms gives
            // 90 s, so split totals can undershoot the raw duration.
            val seconds = (stop - cursor) / 1000
            out.merge(day, seconds, Long::plus)
            cursor = stop
        }
        return out
    }

    /**
     * Compacte le fichier : les sessions fermées de plus de 30 jours sont agrégées en
     * totaux quotidiens (par instance × serveur, découpage par jour inclus), et les totaux de plus
     * de 730 jours sont élagués. [now] est en epoch ms, [zone] la zone d'agrégation.
     * Les sessions ouvertes ne sont jamais touchées. Renvoie [file] inchangé
     * s'il n'y a rien à faire.
     */
    fun compact(file: SessionsFile, now: Long, zone: ZoneId): SessionsFile {
        // The cutoff counts fixed 24-hour blocks, not civil days of the zone.
        val cutoff = now - KEEP_SESSIONS_DAYS * 86_400_000L
        val (old, recent) = file.sessions.partition { !it.open && it.end < cutoff }
        val oldestDay = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().minusDays(KEEP_DAYS).toString()
        // Days are ISO yyyy-MM-dd strings, so string order matches date order here and in the
        // filter below.
        if (old.isEmpty() && file.daily.none { it.day < oldestDay }) return file

        val totals = LinkedHashMap<Triple<String, String, String?>, Long>()
        // Existing totals are merged first so a day already aggregated adds up with newly
        // aggregated sessions of the same key.
        for (t in file.daily) totals.merge(Triple(t.day, t.instanceId, t.server), t.seconds, Long::plus)
        for (s in old) {
            for ((day, sec) in splitByDay(s.start, s.end, zone)) {
                totals.merge(Triple(day.toString(), s.instanceId, s.server), sec, Long::plus)
            }
        }
        // Zero totals are dropped, e.g. sessions shorter than one second.
        val daily = totals
            .filter { (k, v) -> k.first >= oldestDay && v > 0 }
            .map { (k, v) -> DayTotal(k.first, k.second, k.third, v) }
            .sortedBy { it.day }
        return file.copy(sessions = recent, daily = daily)
    }

    /**
     * Fusionne le fichier et les sessions en cours en statistiques d'affichage.
     * Les sessions multi-jours sont découpées aux minuits (heures par jour fiables).
     * Les totaux hebdomadaires couvrent les 8 dernières semaines, chacune commençant un lundi.
     */
    fun stats(file: SessionsFile, live: List<PlaySession>, now: Long, zone: ZoneId): PlaytimeStats {
        val perDay = HashMap<LocalDate, Long>()
        val perServer = HashMap<String, Long>()
        for (t in file.daily) {
            perDay.merge(LocalDate.parse(t.day), t.seconds, Long::plus)
            // Entries with a null server still count per day but never in byServer.
            t.server?.let { perServer.merge(it, t.seconds, Long::plus) }
        }
        for (s in file.sessions + live) {
            val split = splitByDay(s.start, s.end, zone)
            split.forEach { (d, sec) -> perDay.merge(d, sec, Long::plus) }
            val total = split.values.sum()
            s.server?.let { perServer.merge(it, total, Long::plus) }
        }
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val days = (6 downTo 0).map { today.minusDays(it.toLong()) }.map { it to (perDay[it] ?: 0L) }
        // On a Monday this is today; the last of the eight weeks is the current, partial one.
        val thisWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val weeks = (7 downTo 0).map { thisWeek.minusWeeks(it.toLong()) }
            .map { start -> start to (0L..6L).sumOf { perDay[start.plusDays(it)] ?: 0L } }
        return PlaytimeStats(
            today = perDay[today] ?: 0L,
            days = days,
            weeks = weeks,
            servers = perServer
                .filterValues { it > 0 }
                .map { ServerTime(it.key, it.value) }
                .sortedByDescending { it.seconds },
        )
    }
}
