package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.i18n.UiText
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

/**
 * Module notifications: the per-module rate limit, the message rendering and the two visible
 * surfaces (toast + OS balloon). The rate limit is enforced here, on the host side, for each
 * calling module.
 */
class NotificationAccess(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(NotificationAccess::class.java)

    companion object {
        /** At most 10 notifications per module per minute. */
        const val LIMIT = 10

        const val WINDOW_MS = 60_000L
    }

    /** Successful notification timestamps, per module id. */
    private val windows = ConcurrentHashMap<String, ArrayDeque<Long>>()

    /**
     * Throws a rate-limit [HostError] when more than [LIMIT] notifications arrive within
     * [WINDOW_MS]; successful notifications carry no result (fire and forget).
     */
    fun notify(runtime: ModuleRuntime, title: String, body: String?, level: String) {
        val now = System.currentTimeMillis()
        val window = windows.getOrPut(runtime.id) { ArrayDeque() }
        // Locking the per-module deque makes the check-and-add atomic, so two concurrent calls
        // from one module cannot both take the last slot.
        synchronized(window) {
            // Drop timestamps outside the window.
            while (window.isNotEmpty() && now - window.first() >= WINDOW_MS) window.removeFirst()
            // A rejected call records no timestamp, so repeated attempts while limited do not push
            // the lockout further out.
            if (window.size >= LIMIT) {
                // Wait until the oldest entry leaves the window: an oldest entry at now minus
                // 45,000 ms gives 15,000 ms. This is always positive, since entries aged 60,000 ms
                // or more were just dropped.
                throw HostError.rateLimited(retryInMs = WINDOW_MS - (now - window.first()))
            }
            // The slot is taken before anything is shown, so a later failure while rendering still
            // counts against the limit.
            window.addLast(now)
        }

        val name = runtime.manifest.name
        val text =
            if (body.isNullOrBlank()) UiText.of(HostStrings.notification, name, title)
            else UiText.of(HostStrings.notificationWithBody, name, title, body)
        // Surface 1: the app's own toast, always visible regardless of where focus is.
        services.notifier.show(UserMessage(text, isError = level == "error"))
        // Surface 2: an OS balloon, but only when the launcher is NOT focused: when the user is
        // already looking at the toast, a second notice would just duplicate it.
        showOsNotification(name, title, body, level)
    }

    /**
     * Best-effort OS balloon through the system tray; skipped silently in headless environments or
     * when the tray is unsupported. Runs asynchronously on the Swing event thread (never blocks the
     * caller).
     */
    private fun showOsNotification(moduleName: String, title: String, body: String?, level: String) {
        if (java.awt.GraphicsEnvironment.isHeadless()) return
        if (!java.awt.SystemTray.isSupported()) return
        javax.swing.SwingUtilities.invokeLater {
            try {
                val focused =
                    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow != null
                if (focused) return@invokeLater
                // Without the bundled icon no balloon is shown, but the toast already was.
                val iconUrl = javaClass.getResource("/icons/allavel-32.png") ?: return@invokeLater
                val image = java.awt.Toolkit.getDefaultToolkit().getImage(iconUrl) ?: return@invokeLater
                val tray = java.awt.SystemTray.getSystemTray()
                val icon = java.awt.TrayIcon(image, "Allavel Launcher")
                icon.isImageAutoSize = true
                tray.add(icon)
                val type = when (level) {
                    "error" -> java.awt.TrayIcon.MessageType.ERROR
                    "warning" -> java.awt.TrayIcon.MessageType.WARNING
                    else -> java.awt.TrayIcon.MessageType.INFO
                }
                icon.displayMessage("$moduleName: $title", body ?: "", type)
                // The tray icon is removed again after 8 seconds.
                javax.swing.Timer(8000) { tray.remove(icon) }.apply {
                    // One-shot, so the icon is removed once and the timer then stops.
                    isRepeats = false
                    start()
                }
            } catch (e: Exception) {
                // Any tray failure is only logged at debug level and never reaches the calling
                // module.
                log.debug("OS notification not shown: {}", e.toString())
            }
        }
    }
}
