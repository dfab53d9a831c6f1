package com.allavel.launcher.features.library

import java.awt.EventQueue
import java.awt.Frame

/** Restores the launcher's visible windows and brings them to the front, on the AWT thread. */
internal fun bringWindowToFront() {
    EventQueue.invokeLater {
        Frame.getFrames().filter { it.isVisible }.forEach { frame ->
            if (frame.extendedState and Frame.ICONIFIED != 0) {
                frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()
            }
            frame.toFront()
            frame.requestFocus()
        }
    }
}
