package com.allavel.launcher.features.library

import com.allavel.launcher.core.DeepLinkRouter
import kotlin.text.Regex

/**
 * Turns raw launch arguments into a [Routed] decision.
 *
 * This layer owns the validation and parsing rules so a bad argument is rejected
 * here rather than leaking further in.
 */
object LaunchArgs {

    const val FLAG = "--launch-instance"
    const val NAME_FLAG = "--launch-instance-name"
    private const val URL_FLAG = "--url"

    /**
     * @property launch Validated in shape only; whether the instance exists is not
     *   checked here.
     */
    data class Routed(val links: List<String>, val launch: Request? = null)

    /** A launch request parsed from the arguments. */
    sealed interface Request {
        /** Launch by instance id. */
        data class Launch(val instanceId: String) : Request

        /**
         * A launch addressed by display name rather than the opaque id, validated by
         * [InstanceNames.isValid] instead of [ID]'s shape.
         */
        data class LaunchByName(val name: String) : Request

        /** A flag value that failed validation, truncated to 80 characters. */
        data class Invalid(val raw: String) : Request
    }

    /**
     * Classify the raw launch arguments.
     */
    fun route(args: List<String>): Routed {
        // A URL flag takes precedence over everything else.
        val urlIndex = args.indexOf(URL_FLAG)
        // When the URL flag is present, every other argument is ignored, launch flags included; a
        // missing or non-deep-link value yields no links.
        if (urlIndex >= 0) {
            val url = args.getOrNull(urlIndex + 1)?.takeIf(DeepLinkRouter::isDeepLink)
            return Routed(links = listOfNotNull(url))
        }

        // Only the exact two-argument form counts; any extra argument sends everything to the
        // deep-link filter below.
        if (args.size == 2 && args[0] == FLAG) {
            val raw = args[1]
            // The id is 1 to 128 characters and starts alphanumeric: "a_1-b" passes, "-a" and ""
            // fail.
            val req = if (ID.matches(raw)) Request.Launch(raw) else Request.Invalid(raw.take(80))
            return Routed(links = emptyList(), launch = req)
        }

        if (args.size == 2 && args[0] == NAME_FLAG) {
            val raw = args[1]
            val req = if (InstanceNames.isValid(raw)) {
                Request.LaunchByName(raw)
            } else {
                Request.Invalid(raw.take(80))
            }
            return Routed(links = emptyList(), launch = req)
        }

        // Fallback: arguments that are not deep links, unknown flags included, are dropped
        // silently.
        return Routed(links = args.filter(DeepLinkRouter::isDeepLink))
    }

    /** Whether [id] has the shape of an instance id. */
    fun isValidId(id: String): Boolean = ID.matches(id)

    // Allowed instance-id shape.
    private val ID = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}")
}
