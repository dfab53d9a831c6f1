/*
 * Builds the catalogue of tools an AI model may call, and runs them. Each AgentTool pairs a JSON
 * schema, made by the private schema helpers, with a label for the approval prompt and a handler.
 * Most handlers are separate classes built with this object, so they can reuse its internal
 * helpers: the argument readers, instance lookup, sandboxing, JSON shaping, text reading and the
 * running-instance guard. Callers look a tool up with find and run it through execute, which turns
 * thrown failures into error JSON and caps the text. The list is built lazily on first use of all,
 * and the running state is read from the launcher's sessions each time it is needed.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.Skip
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.ModrinthException
import com.allavel.launcher.features.modules.host.GameTester
import com.allavel.launcher.features.modules.host.InstanceSandbox
import com.allavel.launcher.features.modules.host.IsoTime
import com.allavel.launcher.features.modules.host.ModFile
import com.allavel.launcher.features.modules.host.ModsService
import com.allavel.launcher.features.modules.host.toHostError
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.game.client.ClientMode
import com.allavel.launcher.game.launch.SessionIdRedactor
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.HandoffState
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.Path
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * The tools the AI agent can call on the user's instances, mods and Modrinth.
 *
 * Every tool returns JSON the model reads back. [execute] turns failures into
 * `{"error": ..., "message": ...}` results instead of throwing, so the model can self-correct.
 * State-changing tools ask the user through [ToolContext.approve] before acting.
 */
class AgentTools(
    internal val services: AppServices,
    internal val mods: ModsService,
    internal val modrinth: ModrinthClient,
    internal val tester: GameTester,
) {
    /**
     * Shared schema property for the instance reference.
     */
    private val instanceParam: Pair<String, kotlinx.serialization.json.JsonObject> = "instance" to str("Instance id or exact instance name.")

    /**
     * Every tool the AI agent may call.
     */
    val all: List<AgentTool> by lazy {
        // The order here is the order find searches. Every name shown is unique, but a repeated
        // name would hide the later entry, because find returns the first match.
        listOf(
            AgentTool(
                name = "list_instances",
                description = "List the user's Minecraft instances with version, loader and whether they are running.",
                parametersSchema = schema(emptyList()),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.listInstances) },
            ) { args, ctx ->
                InstanceListHandler(this)(args, ctx)
            },
            AgentTool(
                name = "get_instance",
                description = "Get details of one instance: loader, versions, memory, Java, Nimbus Client default and the full mod list.",
                parametersSchema = schema(listOf("instance"), instanceParam),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.getInstance, label(it)) },
            ) { args, ctx ->
                InstanceInfoTool(this)(args, ctx)
            },
            AgentTool(
                name = "read_latest_log",
                description = "Read the end of the instance's logs/latest.log (the last game run).",
                parametersSchema = schema(
                    listOf("instance"),
                    instanceParam,
                    "tail_lines" to intSchema("How many lines from the end (default 200).", 1, 2000),
                ),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.readLog, label(it)) },
            ) { args, ctx ->
                readInstanceLog(args, ctx)
            },
            AgentTool(
                name = "read_crash_report",
                description = "Read a crash report from the instance's crash-reports folder (newest by default) and list the available reports.",
                parametersSchema = schema(
                    listOf("instance"),
                    instanceParam,
                    "name" to str("File name of a specific report (optional)."),
                ),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.readCrash, label(it)) },
            ) { args, ctx ->
                readCrashReport(args, ctx)
            },
            AgentTool(
                name = "list_files",
                description = "List the direct children of a folder inside an instance (paths are relative to the instance folder; \"\" is the root).",
                parametersSchema = schema(
                    listOf("instance"),
                    instanceParam,
                    "path" to str("Folder path relative to the instance, e.g. \"config\" (default: root)."),
                ),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.listFiles, label(it), it.s("path") ?: "") },
            ) { args, ctx ->
                listFiles(args, ctx)
            },
            AgentTool(
                name = "read_file",
                description = "Read a text file inside an instance (configs, logs, options.txt). Binary files are refused.",
                parametersSchema = schema(
                    listOf("instance", "path"),
                    instanceParam,
                    "path" to str("File path relative to the instance."),
                    "max_bytes" to intSchema("Maximum bytes to read (default 65536).", 1, 262_144),
                ),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.readFile, label(it), it.s("path") ?: "") },
            ) { args, ctx ->
                readFile(args, ctx)
            },
            AgentTool(
                name = "list_worlds",
                description = "List the singleplayer worlds (saves) of an instance.",
                parametersSchema = schema(listOf("instance"), instanceParam),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.listWorlds, label(it)) },
            ) { args, ctx ->
                listWorlds(args, ctx)
            },
            AgentTool(
                name = "read_world_info",
                description = "Read a world's level.dat: name, game mode, difficulty, version, last played and folder size. The seed is only included when include_seed is true; ask the user before revealing it.",
                parametersSchema = schema(
                    listOf("instance", "world"),
                    instanceParam,
                    "world" to str("World folder name from list_worlds."),
                    "include_seed" to bool("Include the world seed (only if the user asked for it)."),
                ),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.readWorld, label(it), it.s("world") ?: "") },
            ) { args, ctx ->
                WorldInfoHandler(this)(args, ctx)
            },
            AgentTool(
                name = "search_modrinth",
                description = "Search Modrinth projects.",
                parametersSchema = schema(
                    listOf("query"),
                    "query" to str("Search text."),
                    "loader" to str("Mod loader filter.", LOADERS),
                    "game_version" to str("Minecraft version filter, e.g. 1.21.1."),
                    "type" to str("Project type (default mod).", PROJECT_TYPES),
                    "limit" to intSchema("Number of results (default 10).", 1, 20),
                ),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.search, it.s("query") ?: "") },
            ) { args, ctx ->
                ModrinthSearchHandler(this)(args, ctx)
            },
            AgentTool(
                name = "get_mod_versions",
                description = "List versions of a Modrinth project, newest first, optionally filtered by loader and Minecraft version.",
                parametersSchema = schema(
                    listOf("project"),
                    "project" to str("Modrinth project id or slug."),
                    "loader" to str("Loader filter.", LOADERS),
                    "game_version" to str("Minecraft version filter."),
                    "limit" to intSchema("Number of versions (default 10).", 1, 30),
                ),
                destructive = false,
                approvalLabel = { UiText.of(AgentToolStrings.versions, it.s("project") ?: "") },
            ) { args, ctx ->
                ProjectVersionsTool(this)(args, ctx)
            },
            AgentTool(
                name = "install_mod",
                description = "Install a Modrinth project (newest compatible version unless version_id is given) into an instance, with its required dependencies. Replaces an installed older version of the same project.",
                parametersSchema = schema(
                    listOf("instance", "project"),
                    instanceParam,
                    "project" to str("Modrinth project id or slug."),
                    "version_id" to str("Specific Modrinth version id (optional)."),
                    "with_dependencies" to bool("Install required dependencies (default true)."),
                ),
                destructive = true,
                approvalLabel = { UiText.of(AgentToolStrings.install, label(it), it.s("project") ?: "") },
            ) { args, ctx ->
                InstallModTool(this)(args, ctx)
            },
            AgentTool(
                name = "update_mod",
                description = "Update one installed mod (by file name from get_instance) to the newest version compatible with the instance.",
                parametersSchema = schema(
                    listOf("instance", "filename"),
                    instanceParam,
                    "filename" to str("Mod file name in mods/."),
                ),
                destructive = true,
                approvalLabel = { UiText.of(AgentToolStrings.update, label(it), it.s("filename") ?: "") },
            ) { args, ctx ->
                UpdateModHandler(this)(args, ctx)
            },
            toggleTool("disable_mod", enable = false),
            toggleTool("enable_mod", enable = true),
            AgentTool(
                name = "delete_mod",
                description = "Remove a mod from an instance by moving the file to the launcher trash (the user can restore it).",
                parametersSchema = schema(
                    listOf("instance", "filename"),
                    instanceParam,
                    "filename" to str("Mod file name in mods/."),
                ),
                destructive = true,
                approvalLabel = { UiText.of(AgentToolStrings.delete, label(it), it.s("filename") ?: "") },
            ) { args, ctx ->
                DeleteModHandler(this)(args, ctx)
            },
            AgentTool(
                name = "test_launch",
                description = "Start the instance with the user's Microsoft account, wait until the main menu or a crash (or the timeout), close the game and return the outcome with a log excerpt. When the user plays through the official Minecraft Launcher (Settings > Accounts > Sign-in method), the launch is handed to that launcher and the outcome cannot be observed (reason handed_to_minecraft_launcher).",
                parametersSchema = schema(
                    listOf("instance"),
                    instanceParam,
                    "with_client" to bool("true = with the Nimbus Client, false = without, omit = instance default."),
                    "timeout_sec" to intSchema("Seconds to wait for the main menu after the game starts (default 180).", 30, 600),
                ),
                destructive = true,
                approvalLabel = { args ->
                    when (args.b("with_client")) {
                        // The label follows the same three-way reading of with_client as
                        // clientModeOf. Explicit true or false picks the with-client or
                        // without-client text. A missing or non-primitive value gives null and the
                        // default-mode text.
                        true -> UiText.of(AgentToolStrings.testLaunchClient, label(args))
                        false -> UiText.of(AgentToolStrings.testLaunchNoClient, label(args))
                        null -> UiText.of(AgentToolStrings.testLaunch, label(args))
                    }
                },
            ) { args, ctx ->
                TestLaunchTool(this)(args, ctx)
            },
        )
    }

    /**
     * Shared limits and enum lists used by the schemas and by execute.
     */
    companion object {
        /**
         * Caps the length of a single tool result.
         */
        const val MAX_RESULT_CHARS: Int = 24_000

        /**
         * These are the allowed values for the search tool's "type" enum, taken from each
         * ProjectType's apiName.
         */
        private val PROJECT_TYPES: List<String> = ProjectType.entries.map { it.apiName }

        /**
         * mapNotNull drops loader types that have no modrinthId, so they are never offered as a
         * loader filter.
         */
        internal val LOADERS: List<String> = LoaderType.entries.mapNotNull { it.modrinthId }
    }

    /**
     * JSON schema of an object with the given [props], of which [required] must be present.
     */
    private fun schema(required: List<String>, vararg props: Pair<String, JsonObject>): JsonObject =
        buildJsonObject {
            // Every tool schema is an object type, even when it has no properties, as with
            // list_instances.
            put("type", "object")
            // props.toMap keeps the last entry if a property name is passed twice.
            put("properties", JsonObject(props.toMap()))
            // The required names are copied as given. Nothing checks that they appear in props.
            put("required", JsonArray(required.map { JsonPrimitive(it) }))
            // This tells the model that no keys beyond the listed properties are accepted.
            put("additionalProperties", false)
        }

    /**
     * String property schema, optionally restricted to the values in [list].
     */
    private fun str(description: String, list: List<String>? = null): JsonObject =
        buildJsonObject {
            // The same builder serves plain strings and enum-restricted strings.
            put("type", "string")
            put("description", description)
            // The enum key is written only when a list is passed. With null the string is
            // free-form.
            list?.let { put("enum", JsonArray(it.map { value -> JsonPrimitive(value) })) }
        }

    /**
     * The minimum and maximum only advertise the range to the model. On the reading side, i clamps
     * values to its own bounds, which the call sites pass separately.
     */
    private fun intSchema(description: String, min: Int, max: Int): JsonObject =
        buildJsonObject {
            // JSON Schema "integer" type. Fractional input is still accepted later by i and
            // truncated.
            put("type", "integer")
            put("description", description)
            put("minimum", min)
            put("maximum", max)
        }

    /**
     * Boolean property schema with no default. Callers read it with b, where a missing value means
     * null.
     */
    private fun bool(description: String): JsonObject =
        buildJsonObject {
            // The type and the description are the only keys written.
            put("type", "boolean")
            put("description", description)
        }

    /**
     * String argument [key], or null when missing or not a string.
     */
    internal fun JsonObject.s(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Non-blank string argument [key]; throws an invalid-argument [HostError] otherwise.
     */
    internal fun JsonObject.req(key: String): String =
        s(key)?.takeIf { it.isNotBlank() } ?: throw HostError.invalid(key, "is required")

    /**
     * Integer argument [key] clamped to [min]..[max]; [default] when missing.
     */
    internal fun JsonObject.i(key: String, default: Int, min: Int, max: Int): Int {
        // A missing key gives the default. A key present with JSON null is still a JsonPrimitive,
        // so it goes on to the integer check and is rejected.
        val v = this[key] ?: return default
        // Quoted strings are refused even if they hold digits. Numbers pass through a Double, so
        // 12.9 becomes 12 and 1e3 becomes 1000. Booleans fail to parse and are refused.
        val n = (v as? JsonPrimitive)?.takeIf { !it.isString }?.contentOrNull?.toDoubleOrNull()?.toInt()
            ?: throw HostError.invalid(key, "must be an integer")
        // Out-of-range values are clamped, not refused. For example, tail_lines 5000 with max 2000
        // gives 2000, and 0 with min 1 gives 1.
        return n.coerceIn(min, max)
    }

    /**
     * A missing key or a non-primitive value gives null, which callers treat as "use the default".
     */
    internal fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    /**
     * Finds an instance by id, or else by a unique case-insensitive name.
     */
    fun instance(ref: String): Instance {
        // The id is tried first, so an exact id wins even if some other instance has that text as
        // its name.
        services.instances.get(ref)?.let { return it }
        // Names match ignoring case. For example, "Survival" and "survival" both match an instance
        // named "SURVIVAL".
        val byName = services.instances.instances.filter { it.name.equals(ref, ignoreCase = true) }
        // With no match the error points the model to list_instances. With several matches it
        // lists their ids so the model can retry with one of them.
        return when (byName.size) {
            // not_found ends up as the "error" code in the result execute returns.
            0 -> throw HostError(
                "not_found",
                "No instance with id or name \"$ref\". Call list_instances to see the available instances.",
            )
            // Exactly one name match counts as unambiguous.
            1 -> byName.single()
            else -> throw HostError(
                "invalid_argument",
                "Several instances are named \"$ref\"; use the id: ${byName.joinToString { it.id }}",
            )
        }
    }

    /**
     * Display name of the instance referenced in [args], falling back to the raw reference.
     */
    private fun label(args: JsonObject): String =
        args.s("instance")?.let { ref -> runCatching { instance(ref).name }.getOrDefault(ref) } ?: "?"

    /**
     * Each call makes a new sandbox rooted at the instance's game directory, and file tools
     * resolve their relative paths against it.
     */
    internal fun sandbox(instance: Instance): InstanceSandbox =
        InstanceSandbox(services.instances.gameDir(instance.id))

    /**
     * Optional mod fields are written as explicit JSON null, so every mod object has the same keys
     * whether or not metadata was found.
     */
    internal fun modJson(m: ModFile): JsonObject =
        buildJsonObject {
            // The on-disk filename is what update, toggle and delete tools take back as their
            // "filename" argument.
            put("filename", m.filename)
            put("enabled", m.enabled)
            put("name", m.name?.let { JsonPrimitive(it) } ?: JsonNull)
            put("version", m.version?.let { JsonPrimitive(it) } ?: JsonNull)
            put("modrinth_project_id", m.modrinthProjectId?.let { JsonPrimitive(it) } ?: JsonNull)
            // Size comes from ModFile.size, in bytes.
            put("size_bytes", m.size)
        }

    /**
     * The short per-instance object used in listings. Optional values become JSON null rather than
     * being left out.
     */
    internal fun instanceSummary(i: Instance): JsonObject =
        buildJsonObject {
            // The id is included so the model can tell apart instances that share a name, as
            // instance() requires in that case.
            put("id", i.id)
            put("name", i.name)
            put("minecraft_version", i.minecraftVersion)
            // Only the loader's id is written, not the whole loader type.
            put("loader", i.loader.id)
            put("loader_version", i.loaderVersion?.let { JsonPrimitive(it) } ?: JsonNull)
            put("allavel_client_default", i.allavelClient)
            // An instance counts as running only if the launcher has a session for it whose
            // current state is active. With no session the value is false.
            put("running", services.launcher.session(i.id)?.state?.value?.isActive ?: false)
            // The timestamp is formatted by IsoTime, or JSON null if the instance was never
            // played.
            put("last_played", i.lastPlayedAt?.let { JsonPrimitive(IsoTime.format(it)) } ?: JsonNull)
        }

    /**
     * Read text with a byte budget + binary refusal.
     */
    internal fun readText(file: Path, maxBytes: Int): Pair<String, Boolean> {
        // The total size is read before reading, so the returned flag can report that the file was
        // cut at maxBytes.
        val totalSize = file.fileSize()
        // At most maxBytes are read. Larger files are returned partly, from the start.
        val bytes = file.inputStream().use { it.readNBytes(maxBytes) }
        // Only the first 8192 bytes (or fewer) are checked for NUL bytes, so a NUL later in the
        // read part is not caught here.
        val sample = bytes.copyOf(minOf(bytes.size, 8192))
        // Any zero byte in the sample marks the file as binary, and it is refused before decoding.
        if (sample.any { it == 0.toByte() }) {
            throw HostError("invalid_argument", "This file is binary; only text files can be read.")
        }
        // Malformed and unmappable input is replaced rather than thrown, so the quality check
        // below can count the damage.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        // A mostly-undecodable file is not text; refuse rather than feed the model mojibake.
        val bad = text.count { it == 0xFFFD.toChar() }
        // Refused when more than 5% of characters are U+FFFD. For example, 51 bad out of 1000
        // gives 1020 > 1000 and is refused, while 50 gives 1000 and passes. An empty file skips
        // the check.
        if (text.isNotEmpty() && bad * 20 > text.length) {
            // Same invalid_argument code as the binary refusal, with a different message.
            throw HostError("invalid_argument", "This file does not look like UTF-8 text.")
        }
        // Strip anything resembling a session id before the text reaches the model.
        return SessionIdRedactor.forExport(text) to (totalSize > maxBytes)
    }

    /**
     * The last [lines] lines of [text].
     */
    internal fun tail(text: String, lines: Int): String =
        text.lineSequence().toList().takeLast(lines).joinToString("\n")

    /**
     * Refuse to touch an instance that is running.
     */
    internal suspend fun requireNotRunning(instance: Instance) {
        // A missing session or inactive state counts as not running. Only a session that is
        // confirmed active blocks the action.
        if (services.launcher.session(instance.id)?.state?.value?.isActive == true) {
            // instance_running tells the model to ask the user to close the game, not to retry by
            // itself.
            throw HostError(
                "instance_running",
                "${instance.name} is running. Ask the user to close the game first.",
            )
        }
    }

    /**
     * `with_client` -> [ClientMode].
     */
    internal fun clientModeOf(args: JsonObject): ClientMode {
        // This is the same three-way mapping the test_launch approval label uses, so the prompt
        // and the launch agree.
        return when (args.b("with_client")) {
            // Explicit true forces the client on.
            true -> ClientMode.WITH_CLIENT
            false -> ClientMode.WITHOUT_CLIENT
            // A missing or non-boolean with_client leaves the choice to the instance's own
            // default.
            null -> ClientMode.DEFAULT
        }
    }

    /**
     * Result the model sees when the launch goes through the official Minecraft Launcher, whose
     * run cannot be observed from here.
     */
    internal fun handoffResult(state: HandoffState): JsonObject {
        // ok is false in every branch, because a handed-off launch never yields an observed
        // outcome.
        return buildJsonObject {
            put("ok", false)
            // The when covers each HandoffState case shown, so the object always has a reason.
            when (state) {
                is HandoffState.Opened -> {
                    // This reason string matches the one named in the test_launch tool
                    // description, so the model can recognise it.
                    put("reason", "handed_to_minecraft_launcher")
                    put(
                        "message",
                        "Launch handed to Minecraft Launcher; cannot observe the game. " +
                            "The profile '${state.profileName}' (version ${state.versionId}) is selected there; " +
                            "the user presses Play. No log, crash report or main-menu result is available to Nimbus.",
                    )
                    // The profile and version are returned as structured fields too, so the model
                    // can name them to the user.
                    put("profile", state.profileName)
                    put("version_id", state.versionId)
                    put("with_allavel_client", state.withClient)
                }

                // NotInstalled is matched as a single object, not with an is check.
                HandoffState.NotInstalled -> {
                    put("reason", "minecraft_launcher_not_installed")
                    put(
                        "message",
                        "The official Minecraft Launcher is not installed " +
                            "(https://www.minecraft.net/download). Nothing was launched.",
                    )
                }

                is HandoffState.Failed -> {
                    // The cause is resolved to English text and added to the message.
                    put("reason", "handoff_failed")
                    // Model-facing data, so the error is rendered in English.
                    put("message", "Preparing the Minecraft Launcher profile failed: ${state.error.resolve(Language.EN)}")
                }

                is HandoffState.Preparing -> {
                    // Preparing gives only a reason, with no message.
                    put("reason", "preparing")
                }
            }
        }
    }

    /**
     * Enables or disables one mod file, asking the user first.
     */
    private fun toggleTool(name: String, enable: Boolean): AgentTool =
        AgentTool(
            name = name,
            description = if (enable) {
                "Enable a disabled mod (removes the .disabled suffix)."
            } else {
                "Disable a mod without deleting it (renames it to <name>.jar.disabled)."
            },
            parametersSchema = schema(
                listOf("instance", "filename"),
                instanceParam,
                "filename" to str("Mod file name in mods/."),
            ),
            destructive = true,
            approvalLabel = {
                UiText.of(
                    if (enable) AgentToolStrings.enable else AgentToolStrings.disable,
                    label(it),
                    it.s("filename") ?: "",
                )
            },
        ) { args, ctx ->
            val inst = instance(args.req("instance"))
            // Checked before the lookup and the prompt, so the user is never asked about a running
            // instance.
            requireNotRunning(inst)
            // Resolves the requested filename to an installed mod. The lookup is done by
            // mods.find.
            val mod = mods.find(inst.id, args.req("filename"))
            // If the mod is already in the wanted state, nothing is changed and the user is not
            // asked.
            if (mod.enabled == enable) {
                // return@AgentTool leaves only the handler lambda and returns this status as the
                // tool result.
                return@AgentTool buildJsonObject {
                    put("status", if (enable) "already_enabled" else "already_disabled")
                    put("filename", mod.filename)
                }
            }
            // The prompt shows the mod's display name, or its filename when there is none, with
            // the raw filename as detail.
            ctx.approve(
                UiText.of(
                    if (enable) AgentToolStrings.enable else AgentToolStrings.disable,
                    inst.name,
                    mod.name ?: mod.filename,
                ),
                listOf(UiText.Raw(mod.filename)),
            )
            // The game may have been started while the user was deciding.
            requireNotRunning(inst)
            // Uses the resolved mod.filename rather than the raw argument, so the file acted on is
            // the one the user approved.
            val updated = mods.setEnabled(inst.id, mod.filename, enable)
            // Reports the filename returned by setEnabled, which can differ from the one
            // requested.
            buildJsonObject {
                put("status", if (enable) "enabled" else "disabled")
                put("filename", updated.filename)
            }
        }

    /**
     * Turns an install plan into one UI line per item, formatted by ModsService.planLine.
     */
    internal fun planLines(plan: InstallPlan): List<UiText> =
        plan.items.map { ModsService.planLine(it) }

    /**
     * Passes straight through to ModsService, so skipped entries are shaped the same way there and
     * here.
     */
    internal fun skippedJson(skipped: List<Skip>): JsonArray = ModsService.skippedJson(skipped)

    /**
     * A linear search by exact, case-sensitive name. The first call also builds all.
     */
    fun find(name: String): AgentTool? = all.firstOrNull { it.name == name }

    /**
     * Runs [tool] and returns its JSON text (capped at [MAX_RESULT_CHARS]) and whether it succeeded.
     * Failures come back as `{"error": ..., "message": ...}` instead of being thrown.
     */
    suspend fun execute(tool: AgentTool, args: JsonObject, ctx: ToolContext): Pair<String, Boolean> {
        // Every thrown failure is caught by type, from the most specific catch down to the general
        // one.
        val result: Pair<JsonElement, Boolean> = try {
            tool.run(args, ctx) to true
        } catch (e: HostError) {
            // HostError already carries a model-facing code. The message falls back to that code
            // when it is null.
            buildJsonObject {
                put("error", e.code)
                put("message", e.message ?: e.code)
            } to false
        } catch (e: ModrinthException) {
            // Modrinth failures are first turned into a HostError, so they give the same code and
            // message shape.
            val h = e.toHostError()
            buildJsonObject {
                put("error", h.code)
                put("message", h.message ?: h.code)
            } to false
        } catch (e: IOException) {
            // File and network I/O failures all share the io_error code. The message falls back to
            // the exception's string form.
            buildJsonObject {
                put("error", "io_error")
                put("message", e.message ?: e.toString())
            } to false
        } catch (e: RuntimeException) {
            // Cancellation is rethrown so the calling coroutine stops instead of the cancel being
            // reported as a tool failure.
            if (e is CancellationException) throw e
            // Any other runtime exception becomes tool_failed. Other Throwables are not caught and
            // propagate.
            buildJsonObject {
                put("error", "tool_failed")
                put("message", e.message ?: e.toString())
            } to false
        }
        // The whole JsonElement is serialized once, and the cap below is applied to this text.
        val text = result.first.toString()
        // A handler that returns an object with an "error" key normally is also counted as a
        // failure.
        val ok = result.second && (result.first as? JsonObject)?.get("error") == null
        // Over the cap, the first 24,000 characters are kept and the marker is added after them.
        // For example, 30,000 characters become 24,000 plus the marker, so the final text can be
        // slightly longer than the cap.
        return (if (text.length > MAX_RESULT_CHARS) text.take(MAX_RESULT_CHARS) + "\u2026[truncated]" else text) to ok
    }
}
