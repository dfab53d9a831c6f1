package com.allavel.launcher.features.accounts

/** Current URL, loading flag and title of the login page. */
data class LoginPageState(
    val url: String = "",
    val loading: Boolean = true,
    val title: String = "",
)
