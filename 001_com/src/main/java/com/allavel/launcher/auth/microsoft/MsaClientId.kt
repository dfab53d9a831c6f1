package com.allavel.launcher.auth.microsoft

import java.util.Properties

/**
 * Resolve o Client ID usado no login com conta Microsoft.
 *
 * Ordem de fallback (primeiro não-vazio vence):
 *  1. Propriedade de sistema `allavel.msa.clientId`.
 *  2. Variável de ambiente `ENZ_MSA_CLIENT_ID`.
 *  3. Arquivo `msa.properties` no classpath, com a chave `clientId`.
 *
 * Os valores são aparados; vazio em qualquer nível é ignorado.
 */
object MsaClientId {
    const val PROPERTY = "allavel.msa.clientId"
    const val ENV = "ENZ_MSA_CLIENT_ID"

    /**
     * A missing msa.properties gives a null stream, so nothing is loaded and this source yields
     * null.
     */
    fun resolve(): String? = resolve(
        property = System.getProperty(PROPERTY),
        env = System.getenv(ENV),
        file = {
            val props = Properties()
            MsaClientId::class.java.getResourceAsStream("/msa.properties")
                ?.use { props.load(it) }
            props.getProperty("clientId")
        }
    )

    /** Mesma resolução, com as três fontes passadas de fora. */
    internal fun resolve(
        property: String?,
        env: String?,
        file: () -> String?
    ): String? {
        // The sequence is lazy, so the classpath file is read only when property and env are null
        // or blank after trimming; if all three are, the result is null.
        return sequenceOf(
            { property },
            { env },
            file
        )
            .map { it()?.trim() }
            .firstOrNull { !it.isNullOrEmpty() }
    }
}
