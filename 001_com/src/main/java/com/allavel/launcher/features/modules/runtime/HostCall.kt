package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.mozilla.javascript.Context
import org.mozilla.javascript.Undefined

/**
 * A thin view over the arguments of one host call, with argument conversion helpers built on [JsBridge]
 * and the module's permission check.
 */
class HostCall(
    val cx: Context,
    val runtime: ModuleRuntime,
    private val args: Array<Any>,
) {
    /** The raw argument at [i], or JS undefined when absent. */
    fun arg(i: Int): Any? = if (i < args.size) args[i] else Undefined.instance

    /** The JSON form of argument [i], or null; [path] names the field in validation errors. */
    fun json(i: Int, path: String, maxBytes: Long = 5_242_880L): JsonElement? =
        JsBridge.toJsonOrNull(arg(i), path, maxBytes)

    /** A required string argument, length-checked between [min] and [max]. */
    fun string(i: Int, path: String, min: Int = 0, max: Int = Int.MAX_VALUE): String {
        val value = arg(i)
        if (JsBridge.isUndefined(value)) {
            throw HostError.invalid(path, "is required")
        }
        // JS strings may arrive as non-String CharSequence values, so the check is on
        // CharSequence. JS null also fails here, since only undefined counts as absent.
        if (value !is CharSequence) {
            throw HostError.invalid(path, "must be a string");
        }
        // Wrapping the checked text in a JsonPrimitive reuses requireString's min/max length
        // check.
        return requireString(JsonPrimitive(JsBridge.checkString(value, path)), path, min, max)
    }

    /** An optional string argument; undefined maps to null. */
    fun optionalString(i: Int, path: String, max: Int = Int.MAX_VALUE): String? =
        if (JsBridge.isUndefined(arg(i))) null else string(i, path, max = max)

    /** An optional option object read from argument [i]. */
    fun options(i: Int, path: String, maxBytes: Long = 5_242_880L): JsonReader? {
        // The default cap of 5_242_880 bytes is 5 MiB for the option object's JSON form.
        return optionalObject(json(i, path, maxBytes), path)
    }

    /** Throws `permission_denied` unless the manifest declared [permission]. */
    fun require(permission: String) {
        if (!runtime.manifest.has(permission)) {
            throw HostError(
                "permission_denied",
                "The module did not declare the \"$permission\" permission",
                HostError.detailsOf("permission" to permission),
            )
        }
    }
}
