package com.allavel.launcher.features.safety

/**
 * Which licences let a file be redistributed, read from their SPDX identifier.
 *
 * What the allowlist does not recognise is not assumed to be free, it is reported.
 */
object LicenceRules {
    /**
     * Licences that allow the file to be part of a pack, lowercased.
     */
    private val REDISTRIBUTABLE =
        listOf(
            // Permissive.
            "MIT",
            "MIT-0",
            "Apache-2.0",
            "BSD-2-Clause",
            "BSD-3-Clause",
            "0BSD",
            "ISC",
            "Zlib",
            "Unlicense",
            "CC0-1.0",
            "WTFPL",
            "BSL-1.0",
            // File-level copyleft.
            "MPL-2.0",
            "LGPL-2.1",
            "LGPL-3.0",
            // Copyleft.
            "GPL-2.0",
            "GPL-3.0",
            "AGPL-3.0",
            "EPL-2.0",
            "EUPL-1.2",
            "OSL-3.0",
            // Creative Commons.
            "CC-BY-4.0", "CC-BY-SA-4.0", "CC-BY-NC-4.0", "CC-BY-NC-SA-4.0",
            "CC-BY-ND-4.0", "CC-BY-NC-ND-4.0",
            "CC-BY-3.0", "CC-BY-SA-3.0", "CC-BY-NC-3.0", "CC-BY-NC-SA-3.0",
        ).map { it.lowercase() }.toSet()

    /** "All rights reserved", whichever way a provider spells it. */
    private val ALL_RIGHTS_RESERVED = setOf("arr", "licenseref-all-rights-reserved", "all-rights-reserved")

    /**
     * The problem with shipping a file under [id], or null when it may ship.
     *
     * A null [id] is reported as [LicenceProblem.CUSTOM_LICENCE].
     */
    fun problem(id: String?): LicenceProblem? {
        // A missing licence is reported, never assumed free.
        if (id == null) return LicenceProblem.CUSTOM_LICENCE
        // Trimmed and lowercased to match the lowercased sets. A trailing "-only", "-or-later" or
        // "+" is dropped, so "GPL-3.0-or-later" and "LGPL-2.1+" become "gpl-3.0" and "lgpl-2.1".
        val normalised = id.trim().lowercase().removeSuffix("-only").removeSuffix("-or-later").removeSuffix("+")
        return when {
            normalised in REDISTRIBUTABLE -> null
            // An id in neither set, such as a misspelt one, is reported as a custom licence.
            normalised in ALL_RIGHTS_RESERVED -> LicenceProblem.ALL_RIGHTS_RESERVED
            else -> LicenceProblem.CUSTOM_LICENCE
        }
    }
}
