package com.allavel.launcher

import com.allavel.launcher.core.StartupTrace
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** The window opened — a startup milestone for traced measurements. */
class StartupWindowListener : WindowAdapter() {
    /**
     * AWT fires this only the first time the window is shown.
     */
    override fun windowOpened(e: WindowEvent) {
        StartupTrace.mark("window opened")
    }
}
