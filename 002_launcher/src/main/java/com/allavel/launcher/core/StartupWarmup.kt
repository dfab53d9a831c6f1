package com.allavel.launcher.core

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.isTraySupported
import com.allavel.launcher.core.platform.Platform
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.Calendar
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import org.jetbrains.skia.Image

/**
 * Warms platform services and decodes startup resources on background daemon
 * threads, so the UI thread can read ready results.
 *
 * [begin] returns an instance whose [CompletableFuture]s are completed by those threads:
 *   - [icon] — the window icon, decoded and converted off the UI thread;
 *   - [traySupported] — the result of the tray check.
 */
internal class StartupWarmup private constructor() {
    /** Launcher-window icon decoded and converted off the UI thread. */
    val icon = CompletableFuture<BitmapPainter>()

    /** Whether the platform tray is available; false if the check fails. */
    val traySupported = CompletableFuture<Boolean>()

    companion object {
        /** Start every background warm-up; returns an instance holding their futures. */
        fun begin(): StartupWarmup {
            val state = StartupWarmup()
            GpuWarmup.begin()
            // Resolve the current platform off the UI thread.
            thread(name = "startup-platform", isDaemon = true) { runCatching { Platform.current } }
            // One throwaway call initializes the calendar/locale data off the UI thread.
            thread(name = "startup-locale", isDaemon = true) { runCatching { Calendar.getInstance() } }
            // Prime the GraphicsEnvironment a window needs; only on Windows with a display.
            thread(name = "startup-graphics", isDaemon = true) {
                // A missing os.name reads as non-Windows; the headless check keeps screen queries
                // from throwing HeadlessException.
                if ((System.getProperty("os.name") ?: "").startsWith("Windows") && !GraphicsEnvironment.isHeadless()) {
                    runCatching {
                        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        // Values are discarded; the calls exist only to force device and
                        // configuration lookup.
                        ge.screenDevices
                        ge.defaultScreenDevice.defaultConfiguration
                    }
                }
                // Marked even when skipped or failed, so the trace shows the thread finished.
                StartupTrace.mark("graphics devices ready")
            }
            // Toolkit init, the icon decode with its toComposeImageBitmap() conversion,
            // and the tray check all run here.
            thread(name = "startup-ui", isDaemon = true) {
                runCatching { Toolkit.getDefaultToolkit() }
                runCatching {
                    // A missing resource throws here, so the future completes exceptionally
                    // instead of leaving readers waiting.
                    val png = AppInfo::class.java.getResourceAsStream("/icons/allavel-256.png")!!.use { it.readBytes() }
                    state.icon.complete(BitmapPainter(Image.makeFromEncoded(png).toComposeImageBitmap()))
                }.onFailure { state.icon.completeExceptionally(it) }
                StartupTrace.mark("icon decoded")
                // Runs after the icon decode, so readers of traySupported also wait for it; any
                // failure reads as no tray.
                state.traySupported.complete(runCatching { isTraySupported }.getOrDefault(false))
                StartupTrace.mark("tray checked")
            }
            // Returns at once; the futures may still be pending.
            return state
        }

        /** Resolve the current run's CDS archive path (`-XX:SharedArchiveFile=`), then prune. */
        fun pruneArchives() {
            // For "-XX:SharedArchiveFile=/cache/allavel-1.jsa" this yields /cache/allavel-1.jsa; a
            // failure yields null, which keeps every archive.
            val current = runCatching {
                ManagementFactory.getRuntimeMXBean().inputArguments
                    .firstOrNull { it.startsWith("-XX:SharedArchiveFile=") }
                    ?.substringAfter('=')
                    ?.let { Path.of(it) }
            }.getOrNull()
            pruneArchives(current)
        }

        /**
         * Delete `allavel-*.jsa` archives in the directory of [current], except [current]
         * itself. Best-effort; a failing delete does not stop the others.
         */
        fun pruneArchives(current: Path?) {
            if (current == null) return // no runtime archive → keep all
            // A bare file name has no parent, so nothing is pruned.
            val dir = current.parent ?: return
            runCatching {
                // Listing failures are ignored; the glob covers this directory only, and entries
                // are compared by file name.
                Files.newDirectoryStream(dir, "allavel-*.jsa").use { stream ->
                    stream.filterNot { it.fileName == current.fileName }.forEach { stale ->
                        runCatching { Files.deleteIfExists(stale) }
                    }
                }
            }
        }
    }
}
