package com.allavel.launcher.auth.microsoft

import java.util.Properties

/**
 * Resolves the Azure application client id for this build.
 *
 * The lookup order is: the JVM system property, then the environment, then a value
 * bundled in `/msa.properties`. Later sources are only consulted when the earlier
 * ones yield nothing, and a present but blank value is treated as absent.
 */
object MsaClientId {
    /** The JVM system property holding the client id. */
    const val PROPERTY = "allavel.msa.clientId"

    /** The environment variable holding the client id. */
    const val ENV = "ENZ_MSA_CLIENT_ID"

    /**
     * The resource read is deferred in a lambda. Because the sequence is lazy, the file is opened
     * only when neither the property nor the environment gives a non-blank value. A missing
     * resource yields null.
     */
    fun resolve(): String? =
        resolve(
            property = System.getProperty(PROPERTY),
            env = System.getenv(ENV),
            file = {
                val props = Properties()
                MsaClientId::class.java.getResourceAsStream("/msa.properties")?.use { props.load(it) }
                props.getProperty("clientId")
            },
        )

    /** Pure precedence, with the lookups injected. */
    internal fun resolve(
        property: String?,
        env: String?,
        file: () -> String?,
    ): String? =
        sequenceOf({ property }, { env }, file).map { it()?.trim() }.firstOrNull { !it.isNullOrEmpty() }
}
