package com.allavel.launcher.features.telemetry

/**
 * Point d'entrée de comptage d'usage pour tout le launcher — INFALLIBLE, via un seam global.
 * La vraie implémentation est posée ici via [sink] ; tant qu'elle ne l'est pas,
 * l'appel est un no-op.
 */
object UsageCounter {
    /** Action concrète, branchée de l'extérieur. No-op tant que non branchée. */
    @Volatile
    var sink: (String) -> Unit = {}

    /** Compte une occurrence de la feature. Infaillible : une exception levée par le sink
     * est avalée. */
    fun count(id: String) {
        // Any Throwable from the sink is swallowed so counting never breaks the caller; the
        // volatile sink is re-read per call.
        runCatching { sink(id) }
    }
}
