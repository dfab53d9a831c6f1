package com.allavel.launcher.features.modules.runtime

import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * Conversions between the JavaScript world (Rhino) and Kotlin / JSON.
 *
 * Every value passed across the bridge is converted into / out of a
 * kotlinx.serialization [JsonElement]. This object holds the rules for
 * walking plain objects, handling `undefined`, and building JS-side
 * errors from [HostError]s.
 *
 * Mapping — JS → JSON:
 * `undefined` and functions are **invalid** (an error); `null` → [JsonNull];
 * booleans / strings / finite numbers 1:1. Integral doubles are emitted
 * **without** a decimal point (`5`, not `5.0`). NaN/±Infinity are
 * invalid. Dates and other non-plain objects (objects with a custom class /
 * prototype) are **invalid**, as are circular references. Depth, array
 * length and string size are capped.
 *
 * Mapping — JSON → JS is the reverse: numbers → Number, null →
 * `null`, objects → plain Objects / arrays.
 *
 * Error paths (`params.titles[0]`) name the offending value; invalid values
 * fail with [HostError.invalid], oversized strings with `too_large`.
 */
object JsBridge {

    /** Largest single string accepted across the boundary (5 MiB). */
    const val MAX_STRING_BYTES: Long = 5L * 1024 * 1024

    /** Deepest nesting accepted across the boundary. */
    private const val MAX_DEPTH: Int = 256

    /** True for the Rhino `undefined` sentinel objects. */
    fun isUndefined(v: Any?): Boolean =
        v === Undefined.instance || v === Undefined.SCRIPTABLE_UNDEFINED

    // region JS → JSON

    /**
     * Converts a JS value into validated JSON. [path] names the value in
     * error details (`params.titles[0]`).
     *
     * @throws HostError `invalid` for undefined, functions, unknown
     *   objects, circular references, non-finite numbers, too-deep nesting or
     *   too many array elements; `too_large` for oversized strings.
     */
    fun toJson(
        value: Any?,
        path: String,
        maxStringBytes: Long = MAX_STRING_BYTES,
    ): JsonElement = convert(value, path, maxStringBytes, IdentityHashMap(), 0)

    /**
     * Like [toJson], but maps `undefined` to null (the not-provided signal);
     * `null` still becomes [JsonNull].
     */
    fun toJsonOrNull(
        value: Any?,
        path: String,
        maxStringBytes: Long = MAX_STRING_BYTES,
    ): JsonElement? {
        // Checked here because toJson throws for undefined.
        if (isUndefined(value)) return null
        return toJson(value, path, maxStringBytes)
    }

    private fun convert(
        value: Any?,
        path: String,
        maxBytes: Long,
        seen: IdentityHashMap<Any, Unit>,
        depth: Int,
    ): JsonElement {
        // Depth starts at 0, so 257 nested levels pass and the 258th throws before its value is
        // examined.
        if (depth > MAX_DEPTH) throw HostError.invalid(path, "is nested too deeply")
        return when (value) {
            null -> JsonNull
            else -> {
                if (isUndefined(value)) throw HostError.invalid(path, "must not be undefined")
                when (value) {
                    is Boolean -> JsonPrimitive(value)
                    is CharSequence -> JsonPrimitive(checkString(value, path, maxBytes))
                    is Number -> {
                        // Any Number type is checked as a double, so NaN and infinities are
                        // rejected whatever boxed type carries them.
                        val d = value.toDouble()
                        if (!d.isFinite()) throw HostError.invalid(path, "must be a finite number")
                        number(d)
                    }

                    is Function -> throw HostError.invalid(path, "must not be a function")
                    is NativeArray -> {
                        // The set holds only the containers on the current path and each is
                        // removed again once walked, so an array shared by two siblings converts
                        // twice instead of being reported as circular. Identity keys keep equal
                        // but distinct objects apart.
                        if (seen.put(value, Unit) != null) {
                            throw HostError.invalid(path, "contains a circular reference")
                        }
                        val length = value.length
                        // Rhino reports array length as a Long; the cap is checked first so the
                        // later toInt() cannot overflow.
                        if (length > 1_000_000) {
                            throw HostError.invalid(path, "has too many elements")
                        }
                        // Initial capacity is capped so a length of up to 1,000,000 does not
                        // preallocate the whole list before elements are read.
                        val items = ArrayList<JsonElement>(length.toInt().coerceAtMost(1_024))
                        for (index in 0 until length.toInt()) {
                            val element = ScriptableObject.getProperty(value, index)
                            val converted = if (element === Scriptable.NOT_FOUND || isUndefined(element)) {
                                // Holes/undefined elements become null, mirroring
                                // JSON.stringify — not an error for arrays.
                                JsonNull
                            } else {
                                convert(element, indexPath(path, index), maxBytes, seen, depth + 1)
                            }
                            items += converted
                        }
                        seen.remove(value)
                        JsonArray(items)
                    }

                    is NativeObject -> {
                        // Same path-only cycle tracking as for arrays; removed again once this
                        // object's entries are converted.
                        if (seen.put(value, Unit) != null) {
                            throw HostError.invalid(path, "contains a circular reference")
                        }
                        val entries = LinkedHashMap<String, JsonElement>()
                        for (id in value.ids) {
                            val key = id.toString()
                            // Index-like keys arrive as Int ids and are read with the int
                            // overload, the other keys by name.
                            val property = if (id is Int) {
                                ScriptableObject.getProperty(value, id)
                            } else {
                                ScriptableObject.getProperty(value, key)
                            }
                            // Unlike array holes, undefined or missing properties are dropped from
                            // the object, as JSON.stringify drops them.
                            if (property === Scriptable.NOT_FOUND || isUndefined(property)) continue
                            entries[key] = convert(property, childPath(path, key), maxBytes, seen, depth + 1)
                        }
                        seen.remove(value)
                        JsonObject(entries)
                    }

                    is Scriptable -> throw HostError.invalid(
                        path,
                        "must be a plain object, array, string, number, boolean or null",
                    )

                    else -> throw HostError.invalid(path, "has an unsupported type")
                }
            }
        }
    }

    /**
     * Returns [value] as a Kotlin string, enforcing [maxBytes] in UTF-8.
     * @throws HostError `too_large` when it exceeds the cap.
     */
    fun checkString(
        value: CharSequence,
        path: String,
        maxBytes: Long = MAX_STRING_BYTES,
    ): String {
        // Cheap worst-case estimate first (3 bytes per UTF-16 unit) so typical
        // strings skip the exact UTF-8 byte counting; a string with more
        // UTF-16 units than the cap is too large without counting.
        if (value.length.toLong() * 3 > maxBytes &&
            (value.length > maxBytes || utf8Length(value) > maxBytes)
        ) {
            // With the 5 MiB default, strings of up to 1,747,626 UTF-16 units never reach the
            // exact UTF-8 count.
            throw HostError(
                "too_large",
                "$path is larger than $maxBytes bytes",
                HostError.detailsOf("path" to path, "limit" to maxBytes),
            )
        }
        // The input may be any CharSequence; a plain String is returned.
        return value.toString()
    }

    // endregion

    // region JSON → JS

    /** Builds a JS (Rhino) value from [value] within [scope]'s realm. */
    fun fromJson(cx: Context, scope: Scriptable, value: JsonElement?): Any? = when (value) {
        // A missing element and JSON null both become JS null, never undefined.
        null, JsonNull -> null
        is JsonPrimitive -> when {
            // Checked first so a quoted "true" or "5" stays a string.
            value.isString -> value.content
            value.booleanOrNull != null -> value.booleanOrNull
            else -> value.longOrNull?.toDouble() ?: value.doubleOrNull ?: value.content
        }

        is JsonArray -> cx.newArray(scope, value.map { fromJson(cx, scope, it) }.toTypedArray())
        is JsonObject -> {
            // Created in scope so the object gets that realm's Object prototype.
            val obj = cx.newObject(scope)
            for ((key, element) in value) {
                ScriptableObject.putProperty(obj, key, fromJson(cx, scope, element))
            }
            obj
        }
    }

    // endregion

    // region errors

    /**
     * Builds a catchable JS error from [error]: an `Error` object carrying
     * a custom `name`, `code` and `details`. Thrown as a
     * [JavaScriptException], the module's `catch (e)` sees `e.code` etc.
     */
    fun scriptError(cx: Context, scope: Scriptable, error: HostError): JavaScriptException {
        // An error without a message uses its code as the message.
        val obj = cx.newObject(scope, "Error", arrayOf(error.message ?: error.code))
        ScriptableObject.putProperty(obj, "name", "AllavelError")
        ScriptableObject.putProperty(obj, "code", error.code)
        if (error.details.isNotEmpty()) {
            // Omitted entirely when there are no details, so e.details is then undefined.
            ScriptableObject.putProperty(obj, "details", fromJson(cx, scope, error.detailsJson()))
        }
        // No source name or line number is attached.
        return JavaScriptException(obj, null, 0)
    }

    /**
     * Describes a thrown [e] as a log line:
     * ("ErrorName: message" / "CODE: message" for structured errors), plus the
     * script stack when it is not blank.
     */
    fun describeThrown(e: Throwable): Pair<String, String?> = when (e) {
        is JavaScriptException -> {
            val value = e.value
            // Properties that are missing or not strings read as null here and are skipped in the
            // label.
            val code = (value as? Scriptable)?.let { ScriptableObject.getProperty(it, "code") } as? CharSequence
            // Falls back to JS string conversion of the thrown value, and to Kotlin toString if
            // that conversion itself throws.
            val message = (value as? Scriptable)?.let { ScriptableObject.getProperty(it, "message") } as? CharSequence
                ?: runCatching { ScriptRuntime.toString(value) }.getOrDefault(value.toString())
            val name = (value as? Scriptable)?.let { ScriptableObject.getProperty(it, "name") } as? CharSequence
            val label = when {
                code != null -> "${code}: $message"
                name != null -> "${name}: $message"
                else -> "Error: $message"
            }
            // A blank script stack is reported as null.
            label to e.scriptStackTrace.takeIf { it.isNotBlank() }
        }
        is RhinoException ->
            (e.details() ?: e.message ?: e.toString()) to
                e.scriptStackTrace.takeIf { it.isNotBlank() }
        else -> (e.message ?: e.toString()) to null
    }

    // endregion

    /**
     * JSON number for a finite double: integral values below 2^53 are emitted
     * without a decimal point (`5`, not `5.0`).
     */
    fun number(value: Double): JsonPrimitive =
        if (value == floor(value) && abs(value) < 9_007_199_254_740_992.0) {
            // Exact, since the magnitude is below 2^53: 5.0 becomes 5, while 1e16 stays a double.
            // -0.0 equals its floor and becomes 0.
            JsonPrimitive(value.toLong())
        } else {
            JsonPrimitive(value)
        }
}
