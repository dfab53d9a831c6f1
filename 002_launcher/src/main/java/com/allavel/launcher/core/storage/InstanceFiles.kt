package com.allavel.launcher.core.storage

import java.util.Locale

/**
 * Category rules for instance files. A path is world data, personal data,
 * regenerable plumbing, a secret, or plain content.
 */
object InstanceFiles {
    /** World data: saves and map mod folders. */
    val WORLD_DIRS = setOf("saves", "journeymap", "xaero", "xaerowaypoints", "xaeroworldmap")

    /** Personal data folders. */
    val PERSONAL_DIRS = setOf(
        "screenshots", "backups", "schematics", "replay_recordings", "downloads",
        "local",
    )

    /** Regenerable plumbing folders. */
    val REGENERABLE_DIRS = setOf(
        "logs", "crash-reports", "crash_reports", "natives", "debug", "versions",
        "libraries", "assets", "cache", ".cache", ".mixin.out", ".fabric", ".allavel",
    )

    /** Essential's folders, under both of their names; always secret. */
    val SECRET_DIRS = setOf("essential", ".essential")

    /**
     * These match a folder at any depth, so `config/.cache/a.bin` is regenerable.
     */
    private val REGENERABLE_SEGMENTS = setOf("logs", "crash-reports", ".cache", "cache", ".mixin.out", ".fabric", "debug")

    private val REGENERABLE_NAMES = setOf("thumbs.db", "desktop.ini", ".ds_store")

    /** Secret content, by name: a word anywhere in the name is enough to
     *  suspect (`account`, `token`, `auth`, `session`, `credential`,
     *  `secret`, `password`, `passwd`). */
    val SECRET_WORDS = listOf("account", "token", "auth", "session", "credential", "secret", "password", "passwd")
    // extension-level secrets: key and keystore files, also in their
    // `.disabled` form
    val SECRET_EXTENSIONS = listOf(".key", ".pem", ".p12", ".pfx", ".jks", ".keystore")
    private val USER_CACHES = setOf("usercache.json", "usernamecache.json")

    enum class Kind { CONTENT, WORLD, PERSONAL, REGENERABLE, SECRET }

    /** Classify an instance-relative path (forward slashes). */
    fun classify(path: String): Kind {
        // Checked first, so a secret-named file under `saves/` is SECRET, not WORLD.
        if (isSecretPath(path)) return Kind.SECRET
        // Every set holds lowercase names, so matching ignores case.
        val segments = path.lowercase().split('/')
        val top = segments.first()
        // A single-segment path is a top-level file, so folder rules never apply: a file named
        // `saves` is judged by its name alone.
        if (segments.size > 1) {
            when (top) {
                in SECRET_DIRS -> return Kind.SECRET
                in WORLD_DIRS -> return Kind.WORLD
                in PERSONAL_DIRS -> return Kind.PERSONAL
                in REGENERABLE_DIRS -> return Kind.REGENERABLE
            }
        }
        // Example: `mods/x/latest.log` is REGENERABLE by extension, and `config/cache/a.json` is
        // REGENERABLE by its ancestor folder.
        val name = segments.last()
        val regenerable = segments.dropLast(1).any { it in REGENERABLE_SEGMENTS } ||
            name in REGENERABLE_NAMES || name.endsWith(".log") || name.endsWith(".log.gz")
        return if (regenerable) Kind.REGENERABLE else Kind.CONTENT
    }

    /**
     * Classify a top-level folder by its name alone (no children).
     */
    fun classifyFolder(name: String): Kind {
        val n = name.lowercase()
        return when {
            n in SECRET_DIRS -> Kind.SECRET
            n in WORLD_DIRS -> Kind.WORLD
            n in PERSONAL_DIRS -> Kind.PERSONAL
            n in REGENERABLE_DIRS -> Kind.REGENERABLE
            // Name words are checked last, so a listed folder keeps its own category, while an
            // unlisted `accounts` is SECRET.
            isSecretName(n) -> Kind.SECRET
            else -> Kind.CONTENT
        }
    }

    /** Is a leaf NAME secret content (credential-bearing)?
     *  Suspicion first: `account.secops.json` is a secret despite its
     *  `.json`. */
    fun isSecretName(name: String): Boolean {
        // Words match as substrings, so `mysession.dat` and `authlib` both count.
        val n = name.lowercase()
        // `.disabled` copies of secret files stay secret
        return SECRET_WORDS.any { n.contains(it) } ||
            SECRET_EXTENSIONS.any { n.endsWith(it) || n.endsWith("$it.disabled") } ||
            n in USER_CACHES || n in SECRET_DIRS
    }

    /**
     * Every segment after the first is checked by name, folders included, and the first only when
     * it is the whole path. So `config/auth/x.txt` is secret here, but `accounts/x.txt` is not
     * caught by this check.
     */
    fun isSecretPath(path: String): Boolean =
        path.lowercase().split('/').let { parts -> parts.drop(1).any { isSecretName(it) } }
            .let { secretAnywhere ->
                // a secret-named file is a secret wherever it sits
                secretAnywhere || path.lowercase().split('/').let { p -> p.size == 1 && isSecretName(p[0]) }
            }
}
