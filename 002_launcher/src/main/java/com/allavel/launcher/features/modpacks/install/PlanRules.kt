package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

/** Reglas de validación para los archivos del paquete. */
data class PlanRules(
    /** ¿Está el host en la lista de dominios permitidos? */
    val hostAllowed: (String) -> Boolean,
    /** Mensaje para rutas inseguras. */
    val unsafePath: Tr,
    /** Mensaje para dominio no permitido. */
    val disallowedHost: Tr,
    /** Mensaje para hash que no coincide. */
    val hashMismatch: Tr,
) {
    /**
     * Always throws a ModpackException with the text and args, so the Nothing return lets callers
     * write it after ?: or in branches.
     */
    fun fail(text: Tr, vararg args: Any): Nothing = throw ModpackException(UiText.of(text, *args))
}
