package com.allavel.launcher.features.modsets

import com.allavel.launcher.instances.Instance

/** Reads the instance's current ModSets file. */
private fun readModSetsFile(sets: ModSets, instance: Instance): ModSetsFile = sets.read(instance.id)
