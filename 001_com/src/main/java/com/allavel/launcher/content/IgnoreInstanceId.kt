package com.allavel.launcher.content

/**
 * Accepts an instance id and returns without acting on it.
 */
public suspend fun ignoreInstanceId(id: String) {}
