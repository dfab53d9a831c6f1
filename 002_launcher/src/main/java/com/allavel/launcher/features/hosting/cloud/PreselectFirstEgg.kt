package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.cloud.api.Egg

/** Preselects the first egg when none is chosen yet. */
@Composable
private fun PreselectFirstEgg(list: List<Egg>, eggState: MutableState<Egg?>) {
    // Reruns whenever the list changes but never replaces an existing choice; an empty list leaves
    // it null.
    LaunchedEffect(list) { if (eggState.value == null) eggState.value = list.firstOrNull() }
}
