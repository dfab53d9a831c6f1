package com.allavel.launcher.features.testlab

import com.allavel.launcher.core.AppServices

/** Le labo de test attaché à ces services. */
val AppServices.testLab: TestLab
  get() = feature(TestLab::class) { TestLab(this) }
