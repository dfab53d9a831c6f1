package com.allavel.launcher.features.modules.install

/** Paquete incluido + su pin. */
internal class BundledPackage(
    val pin: OfficialPin,
    val bytes: ByteArray,
)
