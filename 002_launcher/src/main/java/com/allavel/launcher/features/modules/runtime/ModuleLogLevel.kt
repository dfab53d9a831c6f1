package com.allavel.launcher.features.modules.runtime

/** Severidades del registro de un módulo; DEBUG no se reenvía al log global. */
enum class ModuleLogLevel { DEBUG, INFO, WARN, ERROR }
