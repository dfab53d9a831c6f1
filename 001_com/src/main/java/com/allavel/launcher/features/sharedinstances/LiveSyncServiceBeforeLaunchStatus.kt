package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.instances.Instance

/**
 * Checks this instance's shared status, forcing a remote check. A failed check yields null.
 */
@Suppress("TooGenericExceptionCaught")
private suspend fun LiveSyncService.checkStatus(instance: Instance): SharedStatus? =
    try {
        // The true argument is the force flag, so every call asks the remote side.
        shared.check(instance.id, true)
    } catch (e: Throwable) {
        // Any failure counts as no status.
        null
    }
