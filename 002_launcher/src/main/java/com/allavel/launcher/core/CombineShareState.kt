package com.allavel.launcher.core

/** Pairs the friends flags with the map from the other flow, for the combine transform. */
internal fun combineShareState(
	flags: Pair<Boolean, Boolean>,
	servers: Map<String, String>,
): Pair<Pair<Boolean, Boolean>, Map<String, String>> = flags to servers
