package com.allavel.launcher.features.library

import com.allavel.launcher.core.DeepLinkRouter

object LaunchArgs {
    const val FLAG = "--launch-instance"
    const val NAME_FLAG = "--launch-instance-name"

    data class Routed(val links: List<String>, val launch: Request? = null)

    sealed interface Request {
        data class Launch(val instanceId: String) : Request

        data class LaunchByName(val name: String) : Request

        data class Invalid(val raw: String) : Request
    }

    // Ids start with a letter or digit and are at most 128 characters long.
    private val ID = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}")

    fun isValidId(id: String): Boolean = ID.matches(id)

    /**
     * Precedence: --url first, then an exact two-argument launch form, then any deep-link
     * arguments.
     */
    fun route(args: List<String>): Routed {
        val urlIdx = args.indexOf("--url")
        // With --url present, only the following argument is considered; a missing or
        // non-deep-link value yields no links.
        if (urlIdx >= 0) {
            val url = args.getOrNull(urlIdx + 1)
            return Routed(links = listOfNotNull(url?.takeIf(DeepLinkRouter::isDeepLink)))
        }
        // Any extra argument beside the flag falls through to deep-link filtering.
        if (args.size == 2 && args[0] == FLAG) {
            val id = args[1]
            val launch =
                if (isValidId(id)) {
                    Request.Launch(id)
                } else {
                    // Rejected input is kept but cut to 80 characters.
                    Request.Invalid(id.take(80))
                }
            return Routed(links = emptyList(), launch = launch)
        }
        if (args.size == 2 && args[0] == NAME_FLAG) {
            val name = args[1]
            val launch =
                if (InstanceNames.isValid(name)) {
                    Request.LaunchByName(name)
                } else {
                    Request.Invalid(name.take(80))
                }
            return Routed(links = emptyList(), launch = launch)
        }
        return Routed(links = args.filter(DeepLinkRouter::isDeepLink))
    }
}
