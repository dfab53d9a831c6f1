package com.allavel.launcher.features.java

/** Re-scan after “Look again”. */
internal suspend fun JavaManager.scanAfterRefresh(): JavaListing = scan()
