package com.allavel.launcher.features.accounts

/** The user closed the login window before completing the flow. */
class LoginWindowClosedException : Exception("Microsoft login window closed")
