package com.allavel.launcher.features.testlab.bisect

import com.allavel.launcher.features.testlab.TestLab
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Disables the culprits of a found conflict in the real instance, on the IO dispatcher. */
suspend fun TestLab.disableCulprits(instance: Instance, r: BisectResult): Int = withContext(Dispatchers.IO) {
    // r must be BisectResult.Found; any other result throws ClassCastException before anything is
    // disabled.
    disableInReal(instance.id, (r as BisectResult.Found).culprits)
}
