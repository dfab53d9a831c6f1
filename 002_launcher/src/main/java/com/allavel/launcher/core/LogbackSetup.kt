package com.allavel.launcher.core

/**
 * System property SLF4J 2.x reads to pick its service provider.
 */
public const val SLF4J_PROVIDER_PROPERTY: String = "slf4j.provider"
