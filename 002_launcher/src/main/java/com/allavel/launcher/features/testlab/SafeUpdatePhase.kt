package com.allavel.launcher.features.testlab

/** Phase courante du flux de sécurisation. */
enum class SafeUpdatePhase { CLONING, UPDATING_COPY, TESTING, APPLYING }
