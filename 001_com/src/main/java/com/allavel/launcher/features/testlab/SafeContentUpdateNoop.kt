package com.allavel.launcher.features.testlab

/** Suspend callback taking an instance id that does nothing. */
internal class SafeContentUpdateNoop : suspend (String) -> Unit { override suspend fun invoke(id: String) {} }
