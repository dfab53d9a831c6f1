package com.allavel.launcher.features.importer

data class FoundSkin(
    val name: String,
    val slim: Boolean,
    val bytes: ByteArray,
    val origin: String,
) {
    // Compares the skin bytes by content; origin does not take part in equality.
    override fun equals(other: Any?): Boolean =
        other is FoundSkin && name == other.name && slim == other.slim && bytes.contentEquals(other.bytes)
    /**
     * Leaves out slim and origin, but stays consistent with equals because every field it hashes
     * is one that equals compares.
     */
    override fun hashCode(): Int = 31 * name.hashCode() + bytes.contentHashCode()
}
