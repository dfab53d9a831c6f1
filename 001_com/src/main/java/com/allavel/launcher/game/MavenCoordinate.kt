package com.allavel.launcher.game

/**
 * A Maven coordinate `group:artifact:version[:classifier][@extension]`, as library names in
 * version JSONs are written.
 */
data class MavenCoordinate(
    val group: String,
    val artifact: String,
    val version: String,
    val classifier: String? = null,
    val extension: String = "jar",
) {
    /** The path under a Maven repository (or the libraries folder), with `/` separators. */
    val path: String
        get() = group.replace('.', '/') + "/" + artifact + "/" + version + "/" +
            artifact + "-" + version + (classifier?.let { "-$it" } ?: "") + "." + extension

    /** Identity without the version, so two versions of one library collide. */
    val versionlessKey: String
        get() = "$group:$artifact" + (classifier?.let { ":$it" } ?: "")

    fun withClassifier(classifier: String?): MavenCoordinate = copy(classifier = classifier)

    override fun toString(): String =
        "$group:$artifact:$version" + (classifier?.let { ":$it" } ?: "") +
            (if (extension != "jar") "@$extension" else "")

    companion object {
        fun parseOrNull(name: String): MavenCoordinate? {
            val at = name.indexOf('@')
            val base = if (at >= 0) name.substring(0, at) else name
            val extension = if (at >= 0) name.substring(at + 1) else "jar"
            val parts = base.split(':')
            if (parts.size !in 3..4 || parts.any { it.isBlank() } || extension.isBlank()) return null
            // A part that climbs out of its folder would let a library escape the libraries dir.
            if (parts.any { it.contains('/') || it.contains('\\') || it == ".." }) return null
            return MavenCoordinate(parts[0], parts[1], parts[2], parts.getOrNull(3), extension)
        }

        fun parse(name: String): MavenCoordinate =
            parseOrNull(name) ?: throw IllegalArgumentException("Invalid Maven coordinate: $name")
    }
}
