package com.allavel.launcher.features.aiassist.crash

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lit, dans l’archive d’un jar de mod, ses métadonnées : id, nom, version et auteurs.
 *
 * Formats reconnus : Fabric et Quilt en JSON kotlinx ; NeoForge puis Forge en TOML
 * (`META-INF/neoforge.mods.toml`, puis `META-INF/mods.toml`). Toujours en
 * **best-effort** : un jar illisible ou sans métadonnée reconnue renvoie [Meta] à
 * champs nuls, jamais d’exception. Les entrées lues sont plafonnées à 256 Kio.
 */
object ModJarMetadata {

    /**
     * Identité d’un mod. [version] est nullable : une version Forge à placeholder
     * non résolu (`${…}`) est omise. [author] vaut `null` si non déclaré.
     */
    data class Meta(val id: String?, val name: String?, val version: String?, val author: String? = null)

    /** Extrait les métadonnées du jar en best-effort ; champs nuls si rien de lisible. */
    fun read(jar: Path): Meta = try {
        /**
         * Any non-null Meta ends the chain, so a descriptor that is present but yields only null
         * fields still stops the later formats from being tried.
         */
        ZipFile(jar.toFile()).use { zip ->
            // Fabric, puis Quilt, puis NeoForge et Forge : le premier descripteur présent l’emporte.
            readText(zip, "fabric.mod.json")?.let { readFabric(it) }
                ?: readText(zip, "quilt.mod.json")?.let { readQuilt(it) }
                ?: (readText(zip, "META-INF/neoforge.mods.toml") ?: readText(zip, "META-INF/mods.toml"))
                    ?.let { readToml(it) }
                ?: Meta(null, null, null)
        }
    } catch (e: Exception) {
        // Catches unreadable archives, malformed JSON and the cast failures in the readers, so
        // callers never see an exception.
        Meta(null, null, null)
    }

    // Lecture d’une entrée textuelle du jar (au plus 256 Kio) ; null si elle est absente.
    private fun readText(zip: ZipFile, name: String): String? =
        Archives.readZipEntry(zip, name, 262_144)

    /** Décode `fabric.mod.json` ; l’auteur est soit une chaîne, soit un objet `{name, …}`. */
    private fun readFabric(text: String): Meta {
        // A top-level value that is not an object throws here and ends in the all-null Meta from
        // read.
        val obj = launcherJson.parseToJsonElement(text) as JsonObject
        return Meta(
            id = obj.stringField("id"),
            name = obj.stringField("name"),
            version = obj.stringField("version"),
            author = authorNames(obj["authors"]),
        )
    }

    /** Décode `quilt.mod.json` (encapsulé sous `quilt_loader`) ; auteurs dans `metadata.contributors`. */
    private fun readQuilt(text: String): Meta {
        // Without quilt_loader every field is null, yet Forge TOML is not tried.
        val loader = (launcherJson.parseToJsonElement(text) as JsonObject)["quilt_loader"] as? JsonObject
        val metadata = (loader?.get("metadata") as? JsonObject)
        return Meta(
            id = loader?.stringField("id"),
            name = metadata?.stringField("name"),
            version = loader?.stringField("version"),
            author = authorNames(metadata?.get("contributors")),
        )
    }

    /**
     * Noms des auteurs d’un élément d’auteurs : tableau de chaînes ou d’objets `{name, …}`,
     * ou objet dont les clés sont les noms. On joint jusqu’à 3 noms (`, `), bornés à 120
     * caractères — vide → `null`.
     */
    private fun authorNames(el: JsonElement?): String? {
        val names = when (el) {
            is JsonArray -> el.mapNotNull { a ->
                (a as? JsonPrimitive)?.content ?: (a as? JsonObject)?.stringField("name")
            }
            is JsonObject -> el.keys.toList() // { "Nom": "rôle" } → les noms (clés)
            else -> emptyList()
        }
        // Example: ["", "A", "B", "C", "D"] gives "A, B, C".
        return names.filter { it.isNotBlank() }.take(3).joinToString(", ").take(120).ifBlank { null }
    }

    /**
     * Numbers, booleans and JSON null give null; only string literals count.
     */
    private fun JsonObject.stringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Décode mods.toml/neoforge.mods.toml de façon tolérante : les champs
     * modId/displayName/version/authors sont cherchés après le premier `[[mods]]`
     * (ou dans tout le texte s’il n’y en a pas). La version est `null` si elle
     * contient un placeholder `${…}` non résolu.
     */
    private fun readToml(text: String): Meta {
        // With no [[mods]] header, the whole text is searched.
        val block = text.substringAfter("[[mods]]", text)
        // The key must start a line and its value must be quoted; values containing a quote are
        // not matched.
        fun field(key: String): String? = Regex("""(?m)^\s*$key\s*=\s*["']([^"']*)["']""")
            .find(block)?.groupValues?.get(1)
        return Meta(
            id = field("modId"),
            name = field("displayName"),
            version = field("version")?.takeIf { "\${" !in it },
            author = field("authors")?.take(120),
        )
    }
}
