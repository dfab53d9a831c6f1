package com.allavel.launcher.core.storage

/**
 * Pure rules for **untrusted** paths (backup entry names and record paths read
 * from a backup).
 *
 * The deny rules are **Windows-safe as well**, so a path that is fine on
 * Android may still be rejected.
 * Checks `:` (ADS / drive separator), lengths, forbidden characters, reserved
 * device names (`CON`, `NUL`, `COM1` …, with or without an extension),
 * trailing dots/spaces, control characters and backslashes. The rules are slightly tighter than needed on Linux — that is
 * the point.
 */
object SafePaths {
    const val MAX_PATH = 255
    const val MAX_FILE_NAME = 255

    enum class Problem(val message: String) {
        EMPTY("must not be empty"),
        TOO_LONG("is too long"),
        BACKSLASH("must use forward slashes"),
        ABSOLUTE("must be relative (no leading /)"),
        DRIVE("must not contain a drive letter"),
        CONTROL("must not contain control characters"),
        EMPTY_SEGMENT("must not contain empty segments"),
        DOT_SEGMENT("must not contain . or .. segments"),
        COLON("must not contain ':'"),
        RESERVED("must not use a reserved Windows name"),
        TRAILING_DOT_OR_SPACE("must not have a segment ending in a dot or a space"),
        DIRECTORY("must be a file name (no directories)"),
        FORBIDDEN_CHAR("must not contain < > \" | ? *"),
    }

    /**
     * Windows reserves these device names **even with an extension**
     * (`CON.txt` is a device, not a file). First segment before the first
     * dot, trailing spaces removed, case-insensitively.
     */
    private val RESERVED_NAMES: Set<String> = buildSet {
        add("CON")
        add("PRN")
        add("AUX")
        add("NUL")
        for (i in 1..9) {
            add("COM$i")
            add("LPT$i")
        }
    }

    fun isReservedWindowsName(segment: String): Boolean {
        // Only the part before the first dot counts, so "con.txt" and "NUL .log" both reduce to a
        // reserved base ("CON", "NUL").
        val base = segment.substringBefore('.').trimEnd(' ').uppercase()
        return base in RESERVED_NAMES
    }

    /**
     * Why [path] is not a safe relative path — or `null`.
     *
     * @param maxLength maximum number of characters allowed for the whole path.
     */
    fun relativePathProblem(path: String, maxLength: Int = 255): Problem? {
        if (path.isEmpty()) return Problem.EMPTY
        // Length is counted in UTF-16 chars, not bytes.
        if (path.length > maxLength) return Problem.TOO_LONG
        // Runs before every other content check, so a path with control characters always reports
        // CONTROL. 0x7F is DEL.
        if (path.any { it.code < 0x20 || it.code == 0x7F }) return Problem.CONTROL
        if (path.contains('\\')) return Problem.BACKSLASH
        if (path.startsWith("/")) return Problem.ABSOLUTE
        // Runs before the split and the colon rule, so "C:/x" reports DRIVE rather than COLON.
        if (path.length >= 2 && path[1] == ':' && path[0].isLetter()) return Problem.DRIVE

        val segments = path.split('/')
        // Catches "a//b", a trailing slash ("a/" splits to "a" and "") and whitespace-only
        // segments such as " ".
        if (segments.any { it.isBlank() }) return Problem.EMPTY_SEGMENT
        if (segments.any { it == "." || it == ".." }) return Problem.DOT_SEGMENT
        // `:` anywhere (drive-relative paths, ADS). Drive root C:/ was
        // caught above already — this only catches the rest.
        if (':' in path) return Problem.COLON
        for (segment in segments) {
            when {
                isReservedWindowsName(segment) -> return Problem.RESERVED
                // "." and ".." were rejected above, so this only hits names like "a." or "b ".
                segment.endsWith('.') || segment.endsWith(' ') ->
                    return Problem.TRAILING_DOT_OR_SPACE
            }
        }
        return null
    }

    fun isSafeRelativePath(path: String, maxLength: Int = 255): Boolean =
        relativePathProblem(path, maxLength) == null

    /**
     * Why [name] is not a safe file name — or `null`. Stricter than a path:
     * no separators of any kind.
     */
    fun fileNameProblem(name: String, maxLength: Int = 255): Problem? {
        // Checked first, so "a/b" reports DIRECTORY instead of passing as a relative path.
        if ('/' in name) return Problem.DIRECTORY
        if (name.any { it in "<>\"|?*" }) return Problem.FORBIDDEN_CHAR
        return relativePathProblem(name, maxLength)
    }

    fun isSafeFileName(name: String, maxLength: Int = 255): Boolean =
        fileNameProblem(name, maxLength) == null
}
