package com.allavel.launcher.features.modpacks.install

// The given bytes are used as the icon unchanged, supplied through a suspending source.
private suspend fun ModpackInstaller.applyIconBytes(bytes: ByteArray): ByteArray? {
    val source: suspend () -> ByteArray = { bytes }
    // Never returns null here, despite the nullable return type.
    return source()
}
