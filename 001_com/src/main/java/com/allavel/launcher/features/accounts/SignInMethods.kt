package com.allavel.launcher.features.accounts

/**
 * Stateless rules. Because CODE is always in the list, available never returns an empty list, and
 * initial yields CODE whenever the window is not offered.
 */
object SignInMethods {
    /**
     * The sign-in methods that can be offered: the window only when the app is
     * not an approved one and the window is supported; the device code is
     * always offered and is always last.
     */
    fun available(approvedApp: Boolean, windowSupported: Boolean): List<SignInMethod> =
        if (!approvedApp && windowSupported) listOf(SignInMethod.WINDOW, SignInMethod.CODE)
        else listOf(SignInMethod.CODE)

    /**
     * The method preselected: the only one when there is no choice, else none.
     */
    fun initial(available: List<SignInMethod>): SignInMethod? =
        available.singleOrNull()
}
