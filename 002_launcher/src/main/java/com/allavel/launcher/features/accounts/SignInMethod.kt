package com.allavel.launcher.features.accounts

/** La vía con la que el usuario entra en su cuenta Microsoft. */
enum class SignInMethod {
    /** Ventana de inicio de sesión dentro del launcher. */
    WINDOW,

    /** Código en otro navegador (device code). */
    CODE,
}
