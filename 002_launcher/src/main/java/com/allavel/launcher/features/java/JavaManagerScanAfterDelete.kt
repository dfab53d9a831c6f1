package com.allavel.launcher.features.java

/** Refresh the page after deleting one component. */
internal suspend fun JavaManager.scanAfterDelete(): JavaListing = scan()
