package com.allavel.launcher.features.aiassist.kb

import com.allavel.launcher.features.aiassist.crash.FixAction

/** The crash knowledge base the launcher talks to: known fixes, install predictions and fix reports. */
interface CrashKbApi {
    /** Fixes the community applied for crashes with this fingerprint. */
    suspend fun fixes(fp: Fingerprint): List<KbFix>

    /** Known crash fixes involving the mods being added, alongside the installed ones. */
    suspend fun predict(
        minecraftVersion: String,
        loader: String,
        adding: List<String>,
        installed: List<String>,
    ): List<KbFix>

    /** Sends one verified fix report. */
    suspend fun report(r: PendingReport)
}

/** A community fix mapped onto an installed mod, with how many players reported it. */
data class CommunityFix(
    val fix: FixAction,
    val reports: Int,
)
