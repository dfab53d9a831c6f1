package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.settings.BetaFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Runs the in-process automation (auto-sleep, scheduled restarts/backups) while [id] is online. */
internal suspend fun LocalServerManager.runAutomation(
    scope: CoroutineScope,
    onlineSince: Long,
    rt: LocalServerRuntime,
    id: String,
) {
    // Minute marks already announced this run, so each warning is sent only once.
    val announced = HashSet<Int>()
    var lastBackup: Long? = null
    var crashCleared = false
    // A daily restart time is looked for from the previous check on, so one passed since then is due.
    var lastCheck = onlineSince

    // Idle time counts from boot, then from the last check at which any player was online.
    var emptySince: Long = onlineSince
    // Automation ends as soon as the server leaves Online or the scope is cancelled.
    while (scope.isActive && rt.state.value is ServerRunState.Online) {
        val s = get(id) ?: break
        val now = System.currentTimeMillis()
        // After ten minutes online the recorded crash times are cleared once.
        if (!crashCleared && now - onlineSince > 600_000L) {
            rt.crashTimes.clear()
            crashCleared = true
        }
        if (rt.players.value.isNotEmpty()) emptySince = now

        // Auto-sleep: free RAM once nobody has been online for the configured span.
        if (ServerScheduler.sleepDue(s.sleepAfterMinutes, emptySince, now) &&
            betaEnabled(BetaFeature.SERVER_SLEEP)
        ) {
            sleep(id); return
        }

        // Scheduled restart: announce in-game on the countdown, then restart when due.
        val restartAt =
            if (betaEnabled(BetaFeature.SERVER_ADVANCED)) {
                ServerScheduler.nextRestart(s.schedule, onlineSince, lastCheck)
            } else {
                null
            }
        lastCheck = now
        // Published even when null, so a previously shown restart time is cleared.
        rt._nextRestartAt.value = restartAt
        if (restartAt != null) {
            ServerScheduler.dueWarning(restartAt, now, announced)?.let { mins ->
                announced += mins
                val unit = if (mins == 1) "minute" else "minutes"
                // A failed announcement is ignored so it never blocks the restart.
                runCatching { sendCommand(id, "say Scheduled restart in $mins $unit.", false) }
            }
            // One second of slack lets a check landing just before the due time still restart.
            if (now >= restartAt - 1_000) {
                rt.console.append(
                    ConsoleLine("Scheduled restart", ConsoleLine.Kind.LAUNCHER),
                )
                restart(id)
                return
            }
        }

        // Scheduled (automatic) backup.
        val backupAt = ServerScheduler.nextBackup(s.schedule, lastBackup, onlineSince)
        if (backupAt != null && now >= backupAt) {
            // Set before the attempt, so a failure is not retried every pass but waits for the
            // next slot.
            lastBackup = now
            runCatching {
                worlds?.activeFolders(serverDir(id))?.forEach { w -> backupWorld(id, w, "-auto") }
                worlds?.prune(id, "-auto", s.schedule.backupKeep)
                rt._lastAutoBackupAt.value = now
                rt.console.append(ConsoleLine("Automatic backup done", ConsoleLine.Kind.LAUNCHER))
            }.onFailure {
                rt.console.append(
                    ConsoleLine("Automatic backup failed: ${it.message}", ConsoleLine.Kind.ERROR),
                )
            }
        }

        // Checks run every 20 s, so sleep, restart and backup can fire up to that late.
        delay(20_000)
    }
}
