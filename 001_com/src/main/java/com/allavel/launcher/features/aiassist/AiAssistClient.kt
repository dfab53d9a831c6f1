package com.allavel.launcher.features.aiassist

import com.allavel.launcher.core.AppServices

/** Token provider for the AI clients: returns the Allavel access token, forcing a refresh when asked. */
fun aiAssistClient(aiAssist: AppServices): suspend (Boolean) -> String = { force ->
    aiAssist.allavel.accessToken(force)
}
