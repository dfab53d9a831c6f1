package com.allavel.launcher.features.aiassist.fps

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

import java.util.concurrent.CancellationException

/**
 * Run one fix and record its outcome in [done]. A failure is stored as a [Result] failure;
 * cancellation is rethrown.
 */
internal suspend fun runFix(
    done: SnapshotStateMap<FpsFix, Result<UiText>>,
    fix: FpsFix,
    doctor: FpsDoctor,
    instance: Instance,
) {
    val result =
        try {
            Result.success(doctor.apply(instance, fix))
        } catch (cancelled: CancellationException) {
            // Must precede the Exception catch: CancellationException is itself an Exception, and
            // storing it would stop cancellation reaching the coroutine.
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure)
        }
    // Replaces any earlier outcome for the same fix.
    done[fix] = result
}
