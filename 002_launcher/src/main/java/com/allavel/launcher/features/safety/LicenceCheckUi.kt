package com.allavel.launcher.features.safety

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException

/**
 * Runs [LicenceCheck] for one instance and folds its failure into a [Result].
 * Cancellation is re-thrown so the coroutine that called this still stops;
 * [running] is cleared in every case before the result is stored.
 */
internal suspend fun runLicenceCheck(
    services: AppServices,
    instance: Instance,
    format: ExportFormat,
    options: ExportOptions,
    running: MutableState<Boolean>,
    result: MutableState<Result<List<LicenceIssue>>?>,
) {
    // Inside the try, so a failing game directory lookup also becomes a failure result.
    val outcome = try {
        val gameDir = services.instances.gameDir(instance.id)
        Result.success(LicenceCheck.check(services, gameDir, format, options))
    } catch (e: CancellationException) {
        // Folding this into Result.failure would keep a cancelled coroutine going.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        // Runs on cancellation too, so the flag never stays true.
        running.value = false
    }
    // Skipped when cancelled, so the previous result is left as it was.
    result.value = outcome
}
