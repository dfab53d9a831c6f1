package com.allavel.launcher.features.sharedinstances

/** Déclencheur d'une passe live (raison de synchro). */
enum class LiveTrigger { START, PERIODIC, BEFORE_LAUNCH, MANUAL }
