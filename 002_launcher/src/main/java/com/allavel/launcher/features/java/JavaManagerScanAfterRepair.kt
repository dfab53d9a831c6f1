package com.allavel.launcher.features.java

/** Re-scan after repairing one component. */
internal suspend fun JavaManager.scanAfterRepair(): JavaListing = scan()
