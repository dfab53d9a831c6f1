package com.allavel.launcher.features.discover.ui

/** The installed version id of a project and the instance that holds it. */
private data class InstalledVersion(val versionId: String?, val instanceName: String)
