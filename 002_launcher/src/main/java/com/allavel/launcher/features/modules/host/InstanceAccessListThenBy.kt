/*
 * Adds a tiebreak to an existing comparator: pairs it ranks equal, such as two same-named
 * instances, are ordered by Instance id.
 */
package com.allavel.launcher.features.modules.host

import com.allavel.launcher.instances.Instance

class InstanceAccessListThenBy<T>(private val thisThenBy: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val previousCompare = thisThenBy.compare(a, b)
        if (previousCompare != 0) return previousCompare
        else {
            // Reached only on a tie, so both arguments must be Instances whose ids compare with
            // each other.
            val id = (a as Instance).id as Comparable<Any?>
            return compareValues(id, (b as Instance).id as Comparable<Any?>)
        }
    }
}
