package com.allavel.launcher.features.hosting.extras

/** Édition ciblée de fichiers YAML en préservant le reste du contenu. */
object ConfigLines {
    /**
     * Définit une valeur sous une section YAML (`section:` puis `  clé: valeur # commentaire`).
     * Si la section existe mais la clé non : la clé est ajoutée dans la section.
     * Sinon, section + clé sont ajoutées à la fin.
     */
    fun setYaml(text: String, section: String, key: String, value: String): String {
        // CRLF becomes LF, so the result always uses "\n" line endings.
        val lines = text.replace("\r\n", "\n").split('\n').toMutableList()
        val startIdx = lines.indexOfFirst { it.trimEnd() == "$section:" }
        if (startIdx < 0) {
            // With no section, section and key go at the end with a two-space indent; blank text
            // yields only them.
            return if (text.isBlank()) "$section:\n  $key: $value\n"
            else text.trimEnd('\n') + "\n$section:\n  $key: $value\n"
        }
        // Fin de la section : première ligne non vide non indentée (et non commentaire) après.
        var endIdx = startIdx + 1
        while (endIdx < lines.size) {
            val l = lines[endIdx]
            // Blank, indented and comment lines stay in the section; the first unindented line
            // ends it.
            if (l.isBlank() || l.first().isWhitespace() || l.trimStart().startsWith("#")) endIdx++ else break
        }
        // Indentation des clés de la section (la plus superficielle ≈ indentation cible).
        val body = (startIdx + 1 until endIdx).filter {
            lines[it].isNotBlank() && !lines[it].trimStart().startsWith("#")
        }
        // The shallowest indent wins, so nested keys (e.g. 4 spaces under 2) never match; an empty
        // section uses two spaces.
        val indent = body.map { lines[it].takeWhile(Char::isWhitespace) }.minByOrNull { it.length } ?: "  "
        val keyIdx = body.firstOrNull {
            lines[it].takeWhile(Char::isWhitespace) == indent && lines[it].trimStart().startsWith("$key:")
        }
        if (keyIdx != null) {
            // Conserve le commentaire en fin de ligne éventuel (après " #").
            val after = lines[keyIdx].trimStart().substringAfter("$key:")
            // Only text from " #" on is kept; a "#" with no space before it is replaced with the
            // old value.
            val comment = after.indexOf(" #").let { if (it >= 0) after.substring(it) else "" }
            lines[keyIdx] = "$indent$key: $value$comment"
        } else {
            // New keys go right after the header, not at the end of the section.
            lines.add(startIdx + 1, "$indent$key: $value")
        }
        return lines.joinToString("\n")
    }
}
