package com.allavel.launcher.content

/**
 * Accepts an install plan and returns without acting on it.
 */
public suspend fun ignoreInstallPlan(plan: InstallPlan) {}
