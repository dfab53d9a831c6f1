package com.allavel.launcher.features.hosting.share

/** Aktiviert/deaktiviert den Hintergrundbetrieb; Fehler werden verworfen. */
internal suspend fun setShareBackground(controller: ShareController, on: Boolean) {
    // Any exception from setBackground is discarded, so callers never see failures.
    runCatching { controller.setBackground(on) }
}
