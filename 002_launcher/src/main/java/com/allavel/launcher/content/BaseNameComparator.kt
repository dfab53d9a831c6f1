package com.allavel.launcher.content

/** Orders files by base name, case-insensitively. */
private class BaseNameComparator : Comparator<ContentFile> {
    /**
     * Lowercasing makes "Alpha" and "alpha" compare equal, and such ties are left unordered.
     */
    override fun compare(a: ContentFile, b: ContentFile): Int =
        compareValues(a.baseName.lowercase(), b.baseName.lowercase())
}
