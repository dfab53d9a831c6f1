package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.api.RemoteFile

/**
 * Reglas que deciden qué archivos se abren en el editor
 * y con qué lenguaje se resaltan.
 */
object EditorRules {
    /** Tamaño máximo (2 MiB) de un archivo que se abre en el editor. */
    const val MAX_EDIT_BYTES = 2 * 1024 * 1024

    /** Límite de caracteres para el resaltado de sintaxis. */
    const val MAX_HIGHLIGHT_CHARS = 200_000

    /**
     * Compared against the lowercased text after the last dot, so entries must be lowercase and
     * dot-free.
     */
    private val EXTENSIONS = setOf(
        "txt", "json", "json5", "yml", "yaml", "properties", "toml", "cfg", "conf", "log",
        "js", "ts", "mjs", "cjs", "py", "sh", "env", "md", "xml", "html", "css", "scss",
        "sql", "lua", "csv", "ini", "lock", "mcmeta", "mcfunction", "bat", "cmd", "secret", "list",
    )

    /** Nombres de archivo completos que siempre se editan. */
    private val NAMES = setOf(
        "dockerfile", ".gitignore", ".env",
        "eula.txt", "server.properties", "ops.json", "whitelist.json",
        "banned-players.json", "banned-ips.json",
    )

    /**
     * The whole lowercased name is checked first, then the text after the last dot. A name with no
     * dot gives an empty extension, never listed, so "dockerfile" passes only through NAMES;
     * ".gitignore" gives "gitignore", also only listed there.
     */
    fun isEditable(name: String): Boolean {
        val lower = name.lowercase()
        return lower in NAMES || lower.substringAfterLast('.', "") in EXTENSIONS
    }

    /** ¿Se puede abrir este archivo en el editor? */
    fun canOpen(file: RemoteFile): Boolean =
        !file.isDirectory && isEditable(file.name) && file.size <= MAX_EDIT_BYTES

    /** Un NUL en el contenido delata binario mal etiquetado. */
    fun looksBinary(text: String): Boolean = text.indexOf('\u0000') >= 0

    /** Lenguaje para resaltar según el nombre del archivo. */
    fun language(name: String): SyntaxLanguage {
        val lower = name.lowercase()
        // "Config.YML" lowercases to "yml" and gets YAML; unlisted extensions such as "md" or
        // "xml" reach the else branch.
        return when (lower.substringAfterLast('.', "")) {
            "json", "mcmeta", "lock", "json5" -> SyntaxLanguage.JSON
            "yml", "yaml" -> SyntaxLanguage.YAML
            "properties", "cfg", "conf", "ini", "secret", "env", "toml" -> SyntaxLanguage.PROPERTIES
            "js", "ts", "mjs", "cjs", "py", "sh", "lua", "bat", "cmd" -> SyntaxLanguage.SCRIPT
            "log" -> SyntaxLanguage.LOG
            else -> if (name.equals("server.properties", ignoreCase = true)) {
                SyntaxLanguage.PROPERTIES
            } else {
                SyntaxLanguage.PLAIN
            }
        }
    }
}
