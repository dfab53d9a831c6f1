package com.allavel.launcher

import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import org.slf4j.LoggerFactory

/**
 * Last stop for errors nothing else caught: every one is logged and then passed to the listener
 * set by the crash reporter, if any. [kind] tells where the error surfaced ("uncaught" for a
 * thread, "window" for the Compose window).
 */
object FatalErrors {
    private val log = LoggerFactory.getLogger(FatalErrors::class.java)

    /** Set from the crash reporter's start and read from whatever thread fails. */
    @Volatile
    private var listener: ((kind: String, error: Throwable) -> Unit)? = null

    fun setListener(listener: (kind: String, error: Throwable) -> Unit) {
        this.listener = listener
    }

    /** Default uncaught-exception handler of every thread. */
    fun uncaught(thread: Thread, error: Throwable) {
        log.error("Uncaught error in thread {}", thread.name, error)
        listener?.invoke("uncaught", error)
    }

    /** Errors thrown inside a window's composition are logged; the window shows nothing more. */
    val windowExceptionHandlerFactory = WindowExceptionHandlerFactory { window ->
        WindowExceptionHandler { error ->
            log.error("Uncaught error in window {}", window.name, error)
            listener?.invoke("window", error)
        }
    }
}
