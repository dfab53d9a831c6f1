/*
 * Orders JSON objects by the string content of their "path" field in natural order, so "a/x" sorts
 * before "b".
 */
package com.allavel.launcher.features.modules.host

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class InstanceAccessListFilesSortedBy<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // A missing or non-primitive "path" makes this cast throw.
        val selectorResults = (a as JsonObject).get("path") as JsonPrimitive
        val path = selectorResults.content
        return compareValues(
            path,
            ((b as JsonObject).get("path") as JsonPrimitive).content,
        )
    }
}
