package com.allavel.launcher.game.launch

/** Joint la commande en une ligne en masquant le token d'accès. */
internal fun redactAccessToken(
    command: List<String>,
    accessToken: String,
): String =
    command.joinToString(" ") { arg ->
        if (accessToken.length > 8 && arg.contains(accessToken)) {
            // Only tokens longer than 8 characters are masked, and every occurrence inside the
            // argument is replaced.
            arg.replace(accessToken, "<access token>")
        } else {
            arg
        }
    }
