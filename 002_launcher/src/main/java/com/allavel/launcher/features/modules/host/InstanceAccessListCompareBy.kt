/*
 * Orders Instance values by name with the supplied string comparator; a non-Instance argument
 * makes the cast throw.
 */
package com.allavel.launcher.features.modules.host

import com.allavel.launcher.instances.Instance

class InstanceAccessListCompareBy<T>(private val comparator: Comparator<String>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int =
        comparator.compare(
            (a as Instance).name,
            (b as Instance).name,
        )
}
