package com.allavel.launcher.auth.microsoft

/** What [MsaLoginNavigationPolicy.decide] says about one navigation in the sign-in window. */
enum class LoginNavigation {
    /** Load the page in the sign-in window. */
    ALLOW,

    /** Hand the page to the system browser. */
    OPEN_EXTERNALLY,

    /** Load it nowhere. */
    BLOCK,
}
