package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.mozilla.javascript.Context
import org.mozilla.javascript.Undefined

/**
 * The per-invocation context passed to host-function implementations: the
 * owning runtime, the Rhino [cx], and the raw JS [args], with helpers that
 * coerce and validate arguments. Missing or mistyped arguments surface as
 * invalid_argument [HostError]s.
 */
class HostCall(
    val cx: Context,
    val runtime: ModuleRuntime,
    private val args: Array<Any?>,
) {
    /** Raw script argument [i], or Undefined when the caller omitted it. */
    fun arg(i: Int): Any? = if (i < args.size) args[i] else Undefined.instance

    /**
     * Converts the script argument [i] to JSON, by default under a 5 MiB cap,
     * or null when it carries no value.
     */
    fun json(i: Int, path: String, maxBytes: Long = 5_242_880L): JsonElement? =
        JsBridge.toJsonOrNull(arg(i), path, maxBytes)

    /**
     * Requires script argument [i] to be a string matching [requireString].
     * Omitted/undefined is a typed error — use [optionalString] for optional
     * arguments.
     */
    fun string(i: Int, path: String, min: Int = 0, max: Int = Int.MAX_VALUE): String {
        // Undefined is checked before the type test, so an omitted argument reports "is required"
        // rather than "must be a string".
        val a = arg(i)
        if (JsBridge.isUndefined(a)) throw HostError.invalid(path, "is required")
        // Any CharSequence is accepted, not only String.
        if (a !is CharSequence) throw HostError.invalid(path, "must be a string")
        // checkString validates the raw text first; requireString then enforces the min/max length
        // bounds.
        return requireString(JsonPrimitive(JsBridge.checkString(a, path)), path, min, max)
    }

    /** Like [string] but returns null when the argument is omitted/undefined. */
    fun optionalString(i: Int, path: String, max: Int = Int.MAX_VALUE): String? =
        if (JsBridge.isUndefined(arg(i))) null else string(i, path, max = max)

    /**
     * Converts the options-bag argument [i] to a JSON object through
     * [optionalObject].
     */
    fun options(i: Int, path: String, maxBytes: Long = 5_242_880L): JsonReader? =
        optionalObject(json(i, path, maxBytes), path)

    /** Permission gate against the manifest's declarations. */
    fun require(permission: String) {
        // Only the manifest's declarations count. The denial carries the permission name in
        // details so a script can tell which one was missing.
        if (!runtime.manifest.has(permission)) {
            throw HostError(
                "permission_denied",
                "The module did not declare the \"$permission\" permission",
                HostError.detailsOf("permission" to permission),
            )
        }
    }
}
