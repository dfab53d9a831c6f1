package com.allavel.launcher.features.modules.install

/** Paquete incluido + su pin. */
class BundledPackage(
    val pin: OfficialPin,
    val bytes: ByteArray,
)
