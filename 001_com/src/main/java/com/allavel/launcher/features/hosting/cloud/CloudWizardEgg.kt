package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.cloud.api.Egg

/**
 * Pune „config-ul" (egg-ul) implicit cand lista a fost incarcata: pastreaza
 * alegerea curenta (daca lista reincarca) sau alege primul egg din lista.
 */
private fun ensureEgg(list: List<Egg>, egg: MutableState<Egg?>) {
    // A reload keeps the current choice. An empty list leaves it null.
    if (egg.value == null) egg.value = list.firstOrNull()
}
