/*
 * Turns the raw bytes of module.json into a ModuleManifest, or throws InvalidModuleException with
 * a message naming the problem. The checks run in a fixed order: size cap, strict UTF-8 decoding,
 * JSON parsing, the key whitelist and required-key presence. After those come the per-field rules,
 * the permission list rules and, last, the package lookups. The first failure ends parsing, so an
 * unknown field is reported before a missing one, and a bad id before a bad name.
 */
package com.allavel.launcher.features.modules.runtime

import com.allavel.launcher.core.storage.SafePaths
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Strict parser for `module.json`. Unknown fields and missing required fields are
 * rejected. When a file size lookup is given, the main file and optional icon must
 * exist in the package.
 */
internal object ManifestValidator {

    val ICON_EXTENSIONS = listOf(".png", ".jpg", ".jpeg", ".webp")

    /**
     * The first character plus 1 to 47 more gives 2 to 48 characters. So "a" is too short, "a-b"
     * matches, and "-ab" fails on its first character.
     */
    val ID_REGEX = Regex("^[a-z0-9][a-z0-9-]{1,47}$")

    const val MAX_BYTES = 64 * 1024
    const val MAX_PERMISSIONS = 32

    private val REQUIRED = listOf("id", "name", "version", "author", "main", "permissions", "minLauncher")
    private val ALLOWED = (REQUIRED + listOf("description", "icon")).toSet()

    fun parse(bytes: ByteArray, fileSize: ((String) -> Long?)?): ModuleManifest {
        // Checked on the undecoded bytes, before any decoding work.
        if (bytes.size > MAX_BYTES) throw InvalidModuleException("module.json is larger than 64 KiB")

        val text = try {
            // REPORT makes bad byte sequences throw instead of being replaced, and the catch turns
            // that into the not-valid-UTF-8 error. A leading byte order mark is then dropped, so
            // the JSON parser never sees it.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
                .removePrefix("\uFEFF")
        } catch (_: CharacterCodingException) {
            throw InvalidModuleException("module.json is not valid UTF-8")
        }

        val element = try {
            Json.parseToJsonElement(text)
        } catch (e: Exception) {
            // Only the first line of the parser's message is kept, so the error stays on one line.
            throw InvalidModuleException("module.json is not valid JSON: ${e.message?.lineSequence()?.firstOrNull()}")
        }
        val obj = element as? JsonObject
            ?: throw InvalidModuleException("module.json must contain a JSON object")

        // Runs before the required check, so a file with both an unknown and a missing field
        // reports the unknown one.
        obj.keys.firstOrNull { it !in ALLOWED }?.let {
            throw InvalidModuleException("module.json: unknown field \"$it\"")
        }
        REQUIRED.firstOrNull { !obj.containsKey(it) }?.let {
            throw InvalidModuleException("module.json: missing required field \"$it\"")
        }

        // Rejects numbers, booleans, null, arrays and objects alike, so even a version must be
        // written as a quoted value.
        fun str(key: String): String {
            val value = obj[key]
            if (value !is JsonPrimitive || !value.isString) {
                throw InvalidModuleException("module.json: \"$key\" must be a string")
            }
            return value.content
        }

        val id = str("id")
        if (!id.matches(ID_REGEX)) {
            throw InvalidModuleException(
                "module.json: \"id\" must be 2-48 lowercase letters, digits or hyphens, starting with a letter or digit",
            )
        }

        // Length is measured and stored after trimming, so "  x  " counts as one character and is
        // rejected. Description, by contrast, is not trimmed.
        val name = str("name").trim()
        if (name.length !in 2..64) throw InvalidModuleException("module.json: \"name\" must be 2 to 64 characters")

        val version = str("version")
        if (!SemVer.isValid(version)) {
            throw InvalidModuleException("module.json: \"version\" is not a valid semantic version")
        }

        val description = if (obj.containsKey("description")) {
            str("description").also {
                if (it.length > 2000) {
                    throw InvalidModuleException("module.json: \"description\" must be 0 to 2000 characters")
                }
            }
        } else {
            ""
        }

        val author = str("author").trim()
        if (author.length !in 1..64) throw InvalidModuleException("module.json: \"author\" must be 1 to 64 characters")

        val main = str("main")
        // hasExtension ignores case, so "Main.JS" passes, while the stored path keeps its original
        // case.
        if (!main.hasExtension(listOf(".js")) || !SafePaths.isSafeRelativePath(main)) {
            throw InvalidModuleException("module.json: \"main\" must be a safe package path ending in .js")
        }

        val minLauncher = str("minLauncher")
        if (!SemVer.isValid(minLauncher)) {
            throw InvalidModuleException("module.json: \"minLauncher\" is not a valid semantic version")
        }

        val icon = if (obj.containsKey("icon")) {
            str("icon").also {
                if (!it.hasExtension(ICON_EXTENSIONS) || !SafePaths.isSafeRelativePath(it)) {
                    throw InvalidModuleException(
                        "module.json: \"icon\" must be a safe package path ending in .png, .jpg, .jpeg or .webp",
                    )
                }
            }
        } else {
            null
        }

        val permissionsElement = obj["permissions"] as? JsonArray
            ?: throw InvalidModuleException("module.json: \"permissions\" must be an array")
        if (permissionsElement.size > MAX_PERMISSIONS) {
            throw InvalidModuleException("module.json: at most $MAX_PERMISSIONS permissions are allowed")
        }
        // Each entry must be a quoted string that Permissions.isValid accepts, and the index in
        // the message points at the failing position.
        val permissions = permissionsElement.mapIndexed { i, element ->
            val value = (element as? JsonPrimitive)?.takeIf { it.isString }
                ?: throw InvalidModuleException("module.json: permissions[$i] must be a string")
            val content = value.content
            if (!Permissions.isValid(content)) {
                throw InvalidModuleException(
                    "module.json: permissions[$i] \"$content\" is not a known permission or a valid http:<host>",
                )
            }
            content
        }.also {
            // Duplicates are caught only after every entry passed on its own. Two equal entries
            // shrink the set below the list size, for example 1 against 2.
            if (it.toSet().size != it.size) {
                throw InvalidModuleException("module.json: permissions must be unique")
            }
        }

        // Without a lookup, the manifest is checked on its own. With one, only whether a size
        // comes back matters: null means the file is missing, and the size itself is discarded.
        if (fileSize != null) {
            fileSize(main) ?: throw InvalidModuleException("The main file \"$main\" is not in the package")
            if (icon != null) {
                fileSize(icon) ?: throw InvalidModuleException("The icon \"$icon\" is not in the package")
            }
        }

        return ModuleManifest(
            id = id,
            name = name,
            version = version,
            description = description,
            author = author,
            main = main,
            permissions = permissions,
            minLauncher = minLauncher,
            icon = icon,
        )
    }

    /**
     * Compares a lowercased copy against the suffixes, which are all lowercase wherever this file
     * passes them.
     */
    private fun String.hasExtension(extensions: List<String>): Boolean {
        val lower = lowercase()
        return extensions.any { lower.endsWith(it) }
    }
}
