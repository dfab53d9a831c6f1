package com.allavel.launcher.game.client

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText

/**
 * État de disponibilité du client pour une version/loader donnés.
 * Les cas indisponibles exposent leur [reason].
 */
sealed interface ClientAvailability {
    data class Available(val build: ClientBuild) : ClientAvailability

    /**
     * Version Minecraft non packagée pour le client. [loader] permet d'adapter le
     * message (NeoForge et Forge ont leur propre texte) ; défaut [LoaderType.VANILLA].
     */
    data class UnsupportedVersion(
        val minecraftVersion: String,
        val supported: List<String>,
        val loader: LoaderType = LoaderType.VANILLA,
    ) : ClientAvailability

    data class IncompatibleLoader(val loader: LoaderType) : ClientAvailability

    /**
     * Derived from the type alone, so it is true exactly when reason() is null.
     */
    val isAvailable: Boolean get() = this is Available

    /**
     * Returns null only for Available; each unavailable case builds its message from its own
     * fields.
     */
    fun reason(): UiText? = when (this) {
        is Available -> null
        is UnsupportedVersion -> when (loader) {
            // Only NeoForge and Forge get the loader-specific text; there an empty supported list
            // shows as "-", while the other branch passes an empty string.
            LoaderType.NEOFORGE, LoaderType.FORGE -> UiText.of(
                ClientStrings.unsupportedVersionOnLoader,
                minecraftVersion, loader.displayName,
                supported.joinToString(", ").ifEmpty { "-" },
            )
            else -> UiText.of(
                ClientStrings.unsupportedVersion,
                minecraftVersion, supported.joinToString(", "),
            )
        }
        is IncompatibleLoader -> UiText.of(ClientStrings.incompatibleLoader, loader.displayName)
    }
}
