package com.allavel.launcher.features.cloud.files

// Progress of a file transfer.
data class Transfer(val label: String, val done: Long, val total: Long?)
