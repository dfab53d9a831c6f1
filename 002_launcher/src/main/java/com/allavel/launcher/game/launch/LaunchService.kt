package com.allavel.launcher.game.launch

/**
 * Joins the command line for display, replacing the access token with a
 * placeholder.
 *
 * Substitution only occurs when the token is longer than eight characters.
 */
internal fun redactAccessToken(command: List<String>, accessToken: String): String =
    command.joinToString(" ") { arg ->
        if (accessToken.length > 8 && arg.contains(accessToken)) {
            // Every occurrence is replaced, so a token embedded inside a longer argument is hidden
            // as well.
            arg.replace(accessToken, "<access token>")
        } else {
            arg
        }
    }
