package com.allavel.launcher.features.hosting.local

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Decisiones de planificación puras y testeables. Reloj y zona horaria se
 * inyectan, así que no tocan el sistema.
 */
object ServerScheduler {

    /** Avisos (minutos antes) en este orden; cada uno se emite una sola vez. */
    val WARN_MINUTES = listOf(10, 5, 1)

    /**
     * Sleep-on-empty: ¿toca dormir el servidor?
     * @param minutes    0 = nunca dormir.
     * @param emptySince instante (ms) en que se vació.
     */
    fun sleepDue(minutes: Int, emptySince: Long, now: Long): Boolean =
        minutes > 0 && now - emptySince >= minutes * 60_000L

    /** Parsea "HH:mm" → LocalTime, o null si está mal formado. */
    fun parseTime(text: String): LocalTime? = runCatching {
        // Fewer than two parts, non-numbers or out-of-range values throw, and the result becomes
        // null.
        val (h, m) = text.trim().split(':').map { it.toInt() }
        LocalTime.of(h, m)
    }.getOrNull()

    /**
     * Próximo reinicio (epoch ms) o null si está desactivado.
     *  - Diario: el siguiente [restartTime] local que sea AL MENOS 10 min tras
     *    el arranque.
     *  - Periódico: arranque + N horas.
     */
    fun nextRestart(schedule: ServerSchedule, onlineSince: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        if (!schedule.restartEnabled) return null
        // Counts from startup, not from now. The hour count is clamped to 1..168.
        if (!schedule.restartDaily) return onlineSince + schedule.restartEveryHours.coerceIn(1, 168) * 3_600_000L
        val t = parseTime(schedule.restartTime) ?: return null
        // A restart never falls within 10 minutes of startup, nor in the past.
        val earliest = maxOf(now, onlineSince + 10 * 60_000L)
        var cand = ZonedDateTime.ofInstant(Instant.ofEpochMilli(earliest), zone).with(t).withSecond(0).withNano(0)
        // If today's time is earlier than the earliest allowed moment, the restart moves to the
        // next day. The local time is set again afterwards. Example: started 03:55 with "04:00"
        // gives 04:00 tomorrow.
        if (cand.toInstant().toEpochMilli() < earliest) cand = cand.plusDays(1).with(t)
        return cand.toInstant().toEpochMilli()
    }

    /** Próximo backup automático (epoch ms), o null si está desactivado. */
    fun nextBackup(schedule: ServerSchedule, lastBackup: Long?, onlineSince: Long): Long? {
        if (!schedule.backupEnabled) return null
        // With no earlier backup, the interval counts from startup.
        val base = lastBackup ?: onlineSince
        return base + schedule.backupEveryHours.coerceIn(1, 168) * 3_600_000L
    }

    /**
     * Qué aviso de reinicio toca emitir ahora, o null. El umbral más cercano ya
     * alcanzado y aún no anunciado (10 → 5 → 1). No anuncia si el reinicio ya pasó.
     */
    fun dueWarning(restartAt: Long, now: Long, announced: Set<Int>): Int? {
        val remaining = restartAt - now
        if (remaining <= 0) return null
        // The smallest threshold already reached wins. Example: with 4 minutes left and nothing
        // announced, this returns 5.
        return WARN_MINUTES.filter { it !in announced && remaining <= it * 60_000L }.minOrNull()
    }
}
