package com.allavel.launcher.core.webview

import dev.datlag.kcef.KCEF

/** KCEF app handler that does no extra work once the CEF context is initialized. */
class WebEngineKcefAppHandler : KCEF.AppHandler() {

    /**
     * Empty body: context initialization triggers no extra work here.
     */
    override fun onContextInitialized() {
        // Nothing to do here.
    }
}
