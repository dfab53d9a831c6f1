package com.allavel.launcher.features.modules.install

/** El paquete incluido no coincide con su pin. */
internal class BundleIntegrityException(message: String) : Exception(message)
