package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.i18n.UiText
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.collections.ArrayDeque
import org.slf4j.LoggerFactory

/**
 * The host-mediated `notification.send` method: lets a module surface a message to the user as an
 * in-app toast and, when the app isn't focused, an OS tray notification.
 *
 *  - every message is prefixed with the module's own name — in the in-app toast AND the OS
 *    notification — so it can never be mistaken for a core launcher message;
 *  - each module is rate limited to [LIMIT] notifications per [WINDOW_MS]; going over throws
 *    a rate-limit error back to the module.
 */
class NotificationAccess(
    private val services: AppServices,
) {
    private val log = LoggerFactory.getLogger(NotificationAccess::class.java)

    /** Timestamps of each module's recent notifications, keyed by module id, for rate limiting. */
    private val windows = ConcurrentHashMap<String, ArrayDeque<Long>>()

    fun notify(runtime: ModuleRuntime, title: String, body: String?, level: String) {
        // Sliding-window rate limit per module.
        val now = System.currentTimeMillis()
        // One deque per module id; entries are never removed from the map here.
        val window = windows.getOrPut(runtime.id) { ArrayDeque() }
        // The deque is not thread-safe, so concurrent calls from one module lock it.
        synchronized(window) {
            // Example: ten calls at 0–9 s, then one at 20 s; nothing has expired, so it throws
            // with a wait of 60000 − 20000 = 40000 ms.
            while (window.isNotEmpty() && now - window.first() >= WINDOW_MS) {
                window.removeFirst()
            }
            if (window.size >= LIMIT) {
                throw HostError.rateLimited(WINDOW_MS - (now - window.first()))
            }
            // Only accepted calls are recorded, so rejected calls don't extend the wait.
            window.addLast(now)
        }

        val moduleName = runtime.manifest.name
        // A null or blank body uses the title-only string.
        val formatted = if (body.isNullOrBlank()) {
            UiText.of(HostStrings.notification, moduleName, title)
        } else {
            UiText.of(HostStrings.notificationWithBody, moduleName, title, body)
        }
        // Only level "error" passes true; every other level, "warning" included, passes false.
        services.notifier.show(UserMessage(formatted, level == "error"))
        showOsNotification(moduleName, title, body, level)
    }

    /**
     * Shows an OS-native notification via the system tray. Best-effort: skipped in a headless
     * environment or without tray support, and any failure is logged at debug level and otherwise
     * swallowed.
     */
    private fun showOsNotification(moduleName: String, title: String, body: String?, level: String) {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return
        // Focus lookup and tray changes run on the Swing event thread.
        SwingUtilities.invokeLater {
            try {
                // A null active window means no window of this app has focus.
                val window = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                if (window != null) {
                    // The app itself is focused; the in-app toast is enough.
                    return@invokeLater
                }

                // If the icon resource is missing, the OS notification is skipped silently.
                val icon = javaClass.getResource("/icons/allavel-32.png")
                    ?.let { Toolkit.getDefaultToolkit().getImage(it) } ?: return@invokeLater
                val tray = SystemTray.getSystemTray()
                // A new tray icon is added for every notification.
                val trayIcon = TrayIcon(icon, "Sample App").apply { isImageAutoSize = true }
                tray.add(trayIcon)
                val type = when (level) {
                    "error" -> TrayIcon.MessageType.ERROR
                    "warning" -> TrayIcon.MessageType.WARNING
                    else -> TrayIcon.MessageType.INFO
                }
                // The module-name prefix keeps a module's title from being mistaken for a
                // core launcher message in the OS notification center too.
                trayIcon.displayMessage("$moduleName: $title", body ?: "", type)
                // Remove the tray icon again after a while so repeated notifications don't
                // accumulate icons.
                Timer(8_000) { tray.remove(trayIcon) }.apply {
                    // Single-shot: the icon is removed once, 8 s later, on the Swing event thread.
                    isRepeats = false
                    start()
                }
            } catch (e: Exception) {
                log.debug("OS notification not shown: {}", e.toString())
            }
        }
    }

    companion object {
        /**
         * At most 10 notifications per module in any 60-second sliding window.
         */
        const val LIMIT = 10
        const val WINDOW_MS = 60_000L
    }
}
