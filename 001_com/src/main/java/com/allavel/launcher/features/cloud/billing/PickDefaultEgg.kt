package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.cloud.api.Egg

/** Defaults the egg to prefer Paper (else the first). */
internal fun pickDefaultEgg(eggState: MutableState<Egg?>, list: List<Egg>) {
  // Keeps any egg already chosen; the Paper match ignores case, and an empty list leaves null.
  if (eggState.value == null) {
    eggState.value = list.firstOrNull { it.name.contains("Paper", true) } ?: list.firstOrNull()
  }
}
