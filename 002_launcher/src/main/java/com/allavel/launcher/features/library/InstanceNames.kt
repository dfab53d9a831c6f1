package com.allavel.launcher.features.library

import com.allavel.launcher.instances.Instance

/**
 * Rules for instance names: what counts as a valid name, and how a name is
 * resolved to an instance.
 */
object InstanceNames {

    /** Longest name accepted by [isValid]. */
    private const val MAX_LENGTH = 128

    /**
     * Java's \p{Cntrl} matches ASCII control characters, so a tab or newline makes a name invalid.
     */
    private val CONTROL = Regex("\\p{Cntrl}")

    /** Whether [name] is acceptable as a user-visible instance name. */
    fun isValid(name: String): Boolean = name.isNotBlank() &&
        name.length <= MAX_LENGTH &&
        !CONTROL.containsMatchIn(name)

    /**
     * Resolve a name to an instance: an exact match on the trimmed name first,
     * then a trimmed, case-insensitive match. Anything that matches several
     * instances is [Match.Ambiguous].
     */
    fun resolve(instances: List<Instance>, name: String): Match {
        val wanted = name.trim()

        val exact = instances.filter { it.name == wanted }
        if (exact.size == 1) return Match.Found(exact.single().id)
        // Duplicate exact names stop here and never fall through to the case-insensitive pass.
        if (exact.size > 1) return Match.Ambiguous(exact.size)

        // Stored names are trimmed only in this pass, so a stored " Foo" is found by "foo" but
        // never by the exact pass.
        val loose = instances.filter { it.name.trim().equals(wanted, ignoreCase = true) }
        return when (loose.size) {
            0 -> Match.None
            1 -> Match.Found(loose.single().id)
            else -> Match.Ambiguous(loose.size)
        }
    }

    sealed interface Match {
        data class Found(val instanceId: String) : Match
        data object None : Match
        data class Ambiguous(val count: Int) : Match
    }
}
