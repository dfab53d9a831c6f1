package com.allavel.launcher.features.servers.join

// Versions taken from the manifest: the releases and every entry.
data class ManifestVersions(val releases: List<String>, val all: List<String>)
