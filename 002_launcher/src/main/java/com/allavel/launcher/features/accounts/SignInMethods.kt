package com.allavel.launcher.features.accounts

/** Decide qué vías se ofrecen y cuál se usa de primeras. */
object SignInMethods {
    /**
     * La ventana solo se ofrece si la app no está aprobada y este SO puede lanzarla.
     * El código — device code — es el que siempre vale.
     */
    fun available(approvedApp: Boolean, windowSupported: Boolean): List<SignInMethod> =
        if (!approvedApp && windowSupported) listOf(SignInMethod.WINDOW, SignInMethod.CODE)
        else listOf(SignInMethod.CODE)

    /** La vía elegida sola, o ninguna cuando el usuario tiene que elegir entre las dos. */
    fun initial(available: List<SignInMethod>): SignInMethod? = available.singleOrNull()
}
