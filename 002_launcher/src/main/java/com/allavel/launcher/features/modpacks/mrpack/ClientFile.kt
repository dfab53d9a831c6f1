package com.allavel.launcher.features.modpacks.mrpack

/** Fichero del modpack, con su URL y sus hashes. */
data class ClientFile(
    val path: String,
    val url: String,
    val sha1: String,
    val sha512: String,
    val size: Long,
)
