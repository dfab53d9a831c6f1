package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.features.modules.runtime.ManifestValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes a starter module from a [ModuleTemplate]: a folder named after the module's id holding
 * `module.json` and `main.js`, ready to be loaded unpacked.
 */
object ModuleTemplates {
    private val json = Json { prettyPrint = true }

    /** The module id a typed name gives, or null when the name cannot make a valid module. */
    fun slug(name: String): String? {
        val trimmed = name.trim()
        if (trimmed.length !in 2..64) return null
        val id = trimmed.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(48)
            .trimEnd('-')
        return id.takeIf { it.matches(ManifestValidator.ID_REGEX) }
    }

    /** Creates `<parent>/<slug>` with the template's files and returns the new folder. */
    suspend fun create(parent: Path, name: String, description: String, template: ModuleTemplate): Path =
        withContext(Dispatchers.IO) {
            val id = requireNotNull(slug(name)) { "\"$name\" is not a valid module name" }
            val folder = Files.createDirectory(parent.resolve(id))
            val manifest = buildJsonObject {
                put("id", id)
                put("name", name.trim())
                put("version", "0.1.0")
                if (description.isNotBlank()) put("description", description)
                put("author", System.getProperty("user.name")?.trim()?.take(64)?.takeIf { it.isNotEmpty() } ?: id)
                put("main", "main.js")
                putJsonArray("permissions") { template.permissions.forEach { add(it) } }
                put("minLauncher", AppInfo.version)
            }
            Files.writeString(folder.resolve("module.json"), json.encodeToString(JsonObject.serializer(), manifest))
            Files.writeString(folder.resolve("main.js"), mainScript(template, name.trim()))
            folder
        }

    private fun mainScript(template: ModuleTemplate, name: String): String {
        // A JSON string is a valid JS string literal once the two JS-only line separators are escaped.
        val title = JsonPrimitive(name).toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        return when (template) {
            ModuleTemplate.HELLO -> """
                |// Starter: a heading, a text and a button that counts clicks (kept in storage).
                |var TITLE = $title;
                |var clicks = 0;
                |
                |function render() {
                |  allavel.ui.render({
                |    type: "page",
                |    title: TITLE,
                |    children: [
                |      { type: "text", text: "Hello from " + TITLE + "!", style: "headline" },
                |      { type: "text", text: "Edit main.js, then reload the module to see the change.", tone: "muted" },
                |      {
                |        type: "button",
                |        label: "Clicked " + clicks + (clicks === 1 ? " time" : " times"),
                |        onClick: function () {
                |          clicks++;
                |          allavel.storage.set("clicks", clicks);
                |          render();
                |        }
                |      }
                |    ]
                |  });
                |}
                |
                |function activate(ctx) {
                |  var saved = allavel.storage.get("clicks");
                |  clicks = typeof saved === "number" ? saved : 0;
                |  render();
                |}
                |
                |function deactivate() {}
                |""".trimMargin()
            ModuleTemplate.INSTANCES -> """
                |// Starter: lists your instances with their Minecraft version and loader.
                |var TITLE = $title;
                |
                |function render() {
                |  var instances = allavel.instances.list();
                |  var items = [];
                |  for (var i = 0; i < instances.length && i < 200; i++) {
                |    var it = instances[i];
                |    items.push({
                |      key: String(it.id).substring(0, 64),
                |      title: it.name,
                |      subtitle: "Minecraft " + it.minecraftVersion + " · " + it.loader
                |    });
                |  }
                |  allavel.ui.render({
                |    type: "page",
                |    title: TITLE,
                |    subtitle: instances.length + " instances",
                |    actions: [{ type: "button", label: "Refresh", variant: "tonal", onClick: render }],
                |    children: [{ type: "list", items: items, emptyText: "No instances yet." }]
                |  });
                |}
                |
                |function activate(ctx) {
                |  render();
                |}
                |
                |function deactivate() {}
                |""".trimMargin()
        }
    }
}
