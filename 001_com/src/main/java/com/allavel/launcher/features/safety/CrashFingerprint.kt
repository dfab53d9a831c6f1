package com.allavel.launcher.features.safety

import com.allavel.launcher.core.net.Hashing

/**
 * Fingerprints a throwable into a stable aggregation key.
 *
 * Frames in known packages (`com.allavel.`, `java.`, `kotlin.`, `kotlinx.`,
 * `androidx.`, `io.ktor.` …) are kept as Class.method:line. All other frames
 * collapse, run by run, into a single `<other>` marker.
 */
object CrashFingerprint {
    const val MAX_FRAMES = 12

    // Package prefixes whose class names and frames are kept.
    private val KNOWN = listOf(
        "com.allavel.", "java.", "javax.", "jdk.", "sun.",
        "kotlin.", "kotlinx.", "androidx.", "io.ktor.",
        "org.jetbrains.skiko.", "org.jetbrains.skia.",
        "org.slf4j.", "ch.qos.logback.",
    )

    private val NAME = Regex("^[A-Za-z_$][\\w$.]{0,200}$")

    fun of(kind: String, error: Throwable): PendingCrash {
        // First class in the hierarchy that belongs to a known package.
        val type = generateSequence<Class<*>>(error::class.java) { it.superclass }
            .map { it.name }
            .firstOrNull { c -> KNOWN.any { c.startsWith(it) } && NAME.matches(c) }
            ?: "java.lang.Throwable"

        val frames = frames(error.stackTrace)

        // The key covers kind, type and every kept frame with its line number, so moving a line
        // changes the fingerprint.
        val material = "$kind|$type|${frames.joinToString("|")}"
        val fp = Hashing.sha256(material.toByteArray(Charsets.UTF_8))
        return PendingCrash(
            fp,
            kind,
            type,
            frames,
            1,
        )
    }

    fun frames(stack: Array<StackTraceElement>): List<String> {
        val out = ArrayList<String>()
        for (e in stack) {
            val known = KNOWN.any { e.className.startsWith(it) }
            // Strip the angle brackets of <init>/<clinit> so NAME accepts
            // constructor and static initializer frames.
            val simpleMethod = e.methodName.replace("<", "").replace(">", "")
            val label = "${e.className}.$simpleMethod"
            val allowed = known && NAME.matches(label)
            // The line number is added only when positive, e.g. `com.allavel.A.run:42`. Otherwise
            // it is `com.allavel.A.run`.
            val key = if (allowed) "$label${if (e.lineNumber > 0) ":${e.lineNumber}" else ""}" else "<other>"
            // Consecutive unknown frames become one `<other>`, so the depth of outside code does
            // not change the key.
            if (key == "<other>" && out.lastOrNull() == "<other>") continue // collapse runs
            out.add(key)
            // Collapsed `<other>` markers count toward MAX_FRAMES, so at most 12 entries are kept.
            if (out.size >= MAX_FRAMES) break
        }
        return out
    }

    /** Merge into the current pending set: same fingerprint => counts are added
     * (capped at maxCount), else append unless maxPending is reached. Returns the new list. */
    fun add(
        current: List<PendingCrash>,
        crash: PendingCrash,
        maxPending: Int = 20,
        maxCount: Int = 1_000,
    ): List<PendingCrash> {
        val existing = current.find { it.fingerprint == crash.fingerprint }
        return if (existing != null) {
            current.map {
                // Only the first match is merged. When the list is full, known fingerprints still
                // add counts.
                if (it === existing) it.copy(count = (it.count + crash.count).coerceAtMost(maxCount)) else it
            }
        } else if (current.size >= maxPending) current
        else current + crash
    }
}
