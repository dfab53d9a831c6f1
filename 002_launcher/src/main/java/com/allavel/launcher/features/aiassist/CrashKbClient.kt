package com.allavel.launcher.features.aiassist

import com.allavel.launcher.core.AppServices

/** Supplies the Allavel access token for crash knowledge-base requests; [force] requests a fresh token. */
internal suspend fun AppServices.crashKbClient(force: Boolean): String? =
    allavel.accessToken(force)
