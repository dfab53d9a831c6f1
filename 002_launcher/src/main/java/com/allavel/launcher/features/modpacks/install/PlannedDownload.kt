package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.core.net.Checksum

/** Descarga planificada de un archivo del paquete. */
data class PlannedDownload(val path: String, val url: String, val checksums: List<Checksum>, val size: Long?, val sha1: String, val optional: Boolean = false, val identity: PlannedIdentity? = null)
