package com.allavel.launcher.features.modpacks.install

// Default icon loader: yields no bytes for any value.
private val loadIcon: suspend (String) -> ByteArray? = { null }
