package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.storage.Archives
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

class LocalServerManager {

    private fun restartIfSleeping(rt: LocalServerRuntime, server: LocalServer) {
        if (rt.state.value == ServerRunState.Sleeping) start(server.id)
    }

    // Polls the console until a "saved" line appears after the first `before` lines.
    private suspend fun flushWorlds(rt: LocalServerRuntime, before: Int) {
        while (true) {
            val lines = rt.console.lines()
            // Only lines after `before` count, so an earlier save can't end the wait.
            if (lines.drop(before.coerceAtMost(lines.size)).any { ServerLogParser.isSaved(it.text) }) return
            delay(250)
        }
    }

    private suspend fun downloadStep(
        step: InstallStep.Download,
        dir: Path,
        lock: Any,
        onProgress: (CreateProgress) -> Unit,
        done: Ref.LongRef,
        total: Long,
    ) {
        downloader.download(
            DownloadRequest(
                McJarsApi.requireAllowedDownloadUrl(step.url),
                Archives.safeResolve(dir, step.file),
                step.checksums,
                step.size,
            ),
        ) { delta ->
            reportDownloadProgress(lock, onProgress, done, total, delta)
        }
    }

    private fun reportDownloadProgress(
        lock: Any,
        onProgress: (CreateProgress) -> Unit,
        done: Ref.LongRef,
        total: Long,
        delta: Long,
    ) {
        val progress: Float?
        synchronized(lock) {
            done.element += delta
            progress = if (total > 0) (done.element.toDouble() / total).toFloat().coerceIn(0f, 1f) else null
        }
        // Called outside the lock, so a slow callback doesn't block other downloads.
        onProgress(CreateProgress(CreateStage.DOWNLOADING, progress))
    }

    private suspend fun installDownloads(
        downloads: List<InstallStep.Download>,
        dir: Path,
        lock: Any,
        onProgress: (CreateProgress) -> Unit,
        done: Ref.LongRef,
        total: Long,
    ) = coroutineScope {
        // If one download fails, coroutineScope cancels the rest and rethrows.
        downloads.map { step ->
            async { downloadStep(step, dir, lock, onProgress, done, total) }
        }.awaitAll()
    }

    private suspend fun sendNotification(hook: DiscordWebhook, url: String, text: String) {
        hook.send(url, text)
    }

    private suspend fun restartIfStopped(rt: LocalServerRuntime, server: LocalServer) {
        delay(1000)
        if (rt.state.value == ServerRunState.Stopped) start(server.id)
    }

    private suspend fun restartIfCrashed(rt: LocalServerRuntime, server: LocalServer) {
        // State is read after the delay, so a recovery in the meantime skips the restart.
        delay(10_000)
        if (rt.state.value is ServerRunState.Crashed) start(server.id)
    }

    /**
     * Always throws.
     */
    private fun signedOut(signedIn: Boolean): String = error("signed out")
}
