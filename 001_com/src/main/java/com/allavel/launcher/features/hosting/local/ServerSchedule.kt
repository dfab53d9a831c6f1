package com.allavel.launcher.features.hosting.local

import kotlinx.serialization.Serializable

/**
 * Planificación automática de UN servidor (reinicios y backups). Todo opcional.
 *  - Reinicio diario a una hora fija en zona horaria LOCAL, o cada N horas.
 *  - Backup cada N horas.
 * La decisión pura vive en [ServerScheduler]; aquí solo el modelo.
 */
@Serializable
data class ServerSchedule(
    val restartEnabled: Boolean = false,
    /** true = reinicio diario a [restartTime]; false = cada [restartEveryHours] horas. */
    val restartDaily: Boolean = true,
    /** Hora local "HH:mm" del reinicio diario. */
    val restartTime: String = "04:00",
    val restartEveryHours: Int = 12,
    val backupEnabled: Boolean = false,
    val backupEveryHours: Int = 6,
    /** Cuántos backups automáticos conservar. */
    val backupKeep: Int = 10,
)
