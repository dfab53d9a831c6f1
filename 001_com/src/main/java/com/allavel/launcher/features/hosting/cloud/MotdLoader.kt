package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.MutableState

/** Relit le MOTD cloud puis le pousse dans le champ. */
suspend fun motdLoader(
    transfers: CloudTransfers, identifier: String, motd: MutableState<String?>,
) {
    // Replaces the field's whole content, including any unsaved edits.
    motd.value = transfers.readMotd(identifier)
}
