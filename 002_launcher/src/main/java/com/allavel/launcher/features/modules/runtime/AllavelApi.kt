package com.allavel.launcher.features.modules.runtime

import com.allavel.launcher.features.modules.host.HttpFetcher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Install `globalThis.allavel`, its host-gated operations, and the declarative
 * `allavel.ui.*` builders.
 */
object AllavelApi {
    private val LOG_LEVELS = listOf("debug", "info", "warn", "error")
    private val NOTIFY_LEVELS = listOf("info", "success", "warning", "error")

    /** Builds one module's global `allavel` object in [scope]; returns it for later `launcher` refresh. */
    fun install(cx: Context, scope: ModuleScope, runtime: ModuleRuntime, host: ModuleHost): AllavelRoot {
        val lib = scope.library
        val root = AllavelRoot()
        // The library's Object prototype and scope are used, so `allavel` behaves like an ordinary
        // object inside this module's library.
        root.prototype = ScriptableObject.getObjectPrototype(lib)
        root.parentScope = lib
        root.defineProperty("apiVersion", 1, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
        root.defineProperty(
            "module",
            freeze(JsBridge.fromJson(cx, lib, moduleJson(runtime)) as ScriptableObject),
            ScriptableObject.READONLY or ScriptableObject.PERMANENT,
        )
        // The frozen `launcher` snapshot is also stored on `root.launcherValue`; `refreshLauncher`
        // later reassigns that field.
        root.launcherValue = freeze(JsBridge.fromJson(cx, lib, launcherJson(host)) as ScriptableObject)
        root.defineProperty("launcher", root.launcherValue, ScriptableObject.READONLY or ScriptableObject.PERMANENT)

        installFn(runtime, cx, lib, root, "log", 2) { c ->
            val level = c.string(0, "level")
            if (level !in LOG_LEVELS) {
                throw HostError.invalid("level", "must be one of \"debug\", \"info\", \"warn\", \"error\"")
            }
            val message = c.arg(1)
            if (message !is CharSequence) {
                throw HostError.invalid("message", "must be a string (convert with String(x) or JSON.stringify(x))")
            }
            // Oversized messages are rejected, not truncated. The UTF-8 length is only
            // measured once the char count already exceeds the limit.
            if (message.length > 4096 &&
                message.utf8Length() > 4096L
            ) {
                throw HostError("too_large", "message is larger than 4 KiB", HostError.detailsOf("path" to "message", "limit" to 4096))
            }
            runtime.log.add(ModuleLogLevel.valueOf(level.uppercase()), message.toString())
            true
        }

        val instances = installObj(cx, lib)
        installFn(runtime, cx, lib, instances, "list", 0) { c ->
            c.require("instances.read")
            host.instances.list()
        }
        installFn(runtime, cx, lib, instances, "get", 1) { c ->
            c.require("instances.read")
            host.instances.get(c.string(0, "instanceId"))
        }
        installFn(runtime, cx, lib, instances, "listFiles", 2) { c ->
            c.require("instances.read")
            host.instances.listFiles(c.string(0, "instanceId"), c.optionalString(1, "dir") ?: "")
        }
        installFn(runtime, cx, lib, instances, "readFile", 3) { c ->
            c.require("instances.read")
            val instanceId = c.string(0, "instanceId")
            val path = c.string(1, "path")
            val options = c.options(2, "options")
            val encoding = options?.enum("encoding", listOf("utf8", "base64")) ?: "utf8"
            // `done()` runs only after every accepted option has been read.
            options?.done()
            host.instances.readFile(instanceId, path, encoding)
        }
        installFn(runtime, cx, lib, instances, "writeFile", 4) { c ->
            c.require("instances.write")
            val instanceId = c.string(0, "instanceId")
            val path = c.string(1, "path")
            val options = c.options(3, "options")
            val encoding = options?.enum("encoding", listOf("utf8", "base64")) ?: "utf8"
            val createDirs = options?.bool("createDirs") ?: true
            options?.done()
            // Content is read only after the options are validated, so errors in the options are
            // reported before errors in the content.
            val raw = c.arg(2)
            if (JsBridge.isUndefined(raw)) throw HostError.invalid("content", "is required")
            if (raw !is CharSequence) throw HostError.invalid("content", "must be a string")
            // base64 content is bounded by its character count; utf8 content is checked by JsBridge.
            val content = when (encoding) {
                "base64" -> {
                    // For base64 the limit is applied to the encoded character count before
                    // anything is decoded.
                    if (raw.length > 6_990_508) {
                        throw HostError("too_large", "content is longer than 6,990,508 base64 characters", HostError.detailsOf("path" to "content"))
                    }
                    raw.toString()
                }
                else -> JsBridge.checkString(raw, "content")
            }
            host.instances.writeFile(runtime, instanceId, path, content, encoding, createDirs)
        }
        installFn(runtime, cx, lib, instances, "deleteFile", 2) { c ->
            c.require("instances.write")
            host.instances.deleteFile(runtime, c.string(0, "instanceId"), c.string(1, "path"))
            true
        }
        // Each namespace is frozen before it is attached to `root`.
        root.defineProperty("instances", freeze(instances), ScriptableObject.READONLY or ScriptableObject.PERMANENT)

        val mods = installObj(cx, lib)
        installFn(runtime, cx, lib, mods, "list", 1) { c ->
            c.require("instances.read")
            host.mods.list(c.string(0, "instanceId"))
        }
        installFn(runtime, cx, lib, mods, "install", 2) { c ->
            c.require("mods.manage")
            val instanceId = c.string(0, "instanceId")
            // A missing or null request is reported as required.
            val request = optionalObject(c.json(1, "request"), "request")
                ?: throw HostError.invalid("request", "is required")
            val project = request.string("project", required = true, minLength = 1, maxLength = 200)!!
            val versionId = request.string("versionId", minLength = 1, maxLength = 200)
            val withDeps = request.bool("withDependencies") ?: true
            request.done()
            host.mods.install(runtime, instanceId, project, versionId, withDeps)
        }
        installFn(runtime, cx, lib, mods, "enable", 2) { c ->
            c.require("mods.manage")
            host.mods.setEnabled(runtime, c.string(0, "instanceId"), c.string(1, "filename", minLength = 1, maxLength = 255), true)
        }
        installFn(runtime, cx, lib, mods, "disable", 2) { c ->
            c.require("mods.manage")
            host.mods.setEnabled(runtime, c.string(0, "instanceId"), c.string(1, "filename", minLength = 1, maxLength = 255), false)
        }
        installFn(runtime, cx, lib, mods, "remove", 2) { c ->
            c.require("mods.manage")
            host.mods.remove(runtime, c.string(0, "instanceId"), c.string(1, "filename", minLength = 1, maxLength = 255))
            true
        }
        root.defineProperty("mods", freeze(mods), ScriptableObject.READONLY or ScriptableObject.PERMANENT)

        installFn(runtime, cx, lib, root, "launch", 2) { c ->
            c.require("launch")
            val instanceId = c.string(0, "instanceId")
            val options = c.options(1, "options")
            val test = options?.bool("test") ?: false
            // `timeoutSec` defaults to 180 seconds and may range from 30 to 600.
            val timeoutSec = options?.int("timeoutSec", minimum = 30, maximum = 600)
            options?.done()
            // `timeoutSec` is only accepted for a test launch.
            if (timeoutSec != null && !test) {
                throw HostError.invalid("options.timeoutSec", "is only allowed with test: true")
            }
            // The 180-second default also applies to non-test launches, since `timeoutSec` is
            // rejected there.
            host.launches.launch(runtime, instanceId, test, (timeoutSec ?: 180L).toInt())
        }

        val storage = installObj(cx, lib)
        installFn(runtime, cx, lib, storage, "get", 1) { c ->
            c.require("storage")
            // A key that is absent is returned as JSON null.
            runtime.storage.get(c.storageKey()) ?: JsonNull
        }
        installFn(runtime, cx, lib, storage, "set", 2) { c ->
            c.require("storage")
            val key = c.storageKey()
            // Undefined is singled out before conversion; this is the only value rejected here
            // outright.
            if (JsBridge.isUndefined(c.arg(1))) throw HostError.invalid("value", "must not be undefined")
            // The stored value is limited to 1,048,576 bytes (1 MiB).
            val value = JsBridge.toJson(c.arg(1), path = "value", maxBytes = 1_048_576L)
            runtime.storage.set(key, value)
            true
        }
        installFn(runtime, cx, lib, storage, "remove", 1) { c ->
            c.require("storage")
            runtime.storage.remove(c.storageKey())
            true
        }
        installFn(runtime, cx, lib, storage, "keys", 0) { c ->
            c.require("storage")
            JsonArray(runtime.storage.keys().map { JsonPrimitive(it) })
        }
        root.defineProperty("storage", freeze(storage), ScriptableObject.READONLY or ScriptableObject.PERMANENT)

        installFn(runtime, cx, lib, root, "notify", 1) { c ->
            c.require("notifications")
            val options = optionalObject(c.json(0, "options"), "options")
                ?: throw HostError.invalid("options", "is required")
            val title = options.string("title", required = true, minLength = 1, maxLength = 80)!!
            val message = options.string("body", maxLength = 300)
            // `body` is optional with a limit of 300 characters. The level defaults to "info".
            val level = options.enum("level", NOTIFY_LEVELS) ?: "info"
            options.done()
            host.notifications.notify(runtime, title, message, level)
            true
        }

        val http = installObj(cx, lib)
        installFn(runtime, cx, lib, http, "fetch", 2) { c ->
            // Checked before anything else is read from the arguments.
            if (runtime.manifest.httpHosts.isEmpty()) {
                throw HostError(
                    "permission_denied",
                    "The module did not declare any http:<host> permission",
                    HostError.detailsOf("permission" to "http:<host>"),
                )
            }
            // The url must be at least 1 character long.
            val url = c.string(0, "url", minLength = 1)
            val options = c.options(1, "options")
            val method = options?.enum("method", listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD")) ?: "GET"
            // Header names must be HTTP tokens; values must not contain CR or LF.
            val headers: Map<String, String> = buildMap {
                val headerOptions = options?.obj("headers")
                if (headerOptions != null) {
                    // The header count is limited before any name or value is inspected.
                    if (headerOptions.obj.size > 50) {
                        throw HostError.invalid("options.headers", "must have at most 50 entries")
                    }
                    for (name in headerOptions.obj.keys) {
                        val path = "options.headers.$name"
                        // A valid name is 1 to 256 characters long, and every character must be in
                        // `HttpFetcher.TOKEN_CHARS`.
                        if (name.isEmpty() || name.length > 256 ||
                            !name.all { it in HttpFetcher.TOKEN_CHARS }
                        ) {
                            throw HostError.invalid(path, "is not a valid header name")
                        }
                        val value = headerOptions.string(name, required = true, maxLength = 8192)!!
                        if ('\r' in value || '\n' in value) throw HostError.invalid(path, "must not contain CR or LF")
                        put(name, value)
                    }
                    // `done()` runs after the loop, so it covers every header key.
                    headerOptions.done()
                }
            }
            val body = options?.string("body")
            // The timeout defaults to 15,000 ms and must lie between 1,000 and 30,000 ms.
            val timeoutMs = options?.int("timeoutMs", minimum = 1_000, maximum = 30_000) ?: 15_000L
            options?.done()
            // HTTP semantics, not a code constraint: GET/HEAD bodies are undefined.
            if (body != null && (method == "GET" || method == "HEAD")) {
                throw HostError.invalid("options.body", "is not allowed with $method")
            }
            host.http.fetch(runtime, url, method, headers, body, timeoutMs)
        }
        root.defineProperty("http", freeze(http), ScriptableObject.READONLY or ScriptableObject.PERMANENT)

        val ai = installObj(cx, lib)
        installFn(runtime, cx, lib, ai, "chat", 1) { c ->
            c.require("ai")
            val request = c.json(0, "request") ?: throw HostError.invalid("request", "is required")
            host.ai.chat(runtime, request)
        }
        root.defineProperty("ai", freeze(ai), ScriptableObject.READONLY or ScriptableObject.PERMANENT)

        // Declarative UI intent: builders return data; `render` hands the parsed tree to the host.
        val ui = installObj(cx, lib)
        installFn(runtime, cx, lib, ui, "render", 1) { c ->
            // Renders issued while the module is deactivating are ignored.
            if (runtime.deactivating) return@installFn true
            // The parser is given the module's source directory, its declared http hosts and its
            // official flag.
            val tree = UiParser(runtime.source.dir, runtime.manifest.httpHosts, runtime.source.official).parse(c.arg(0))
            runtime.render(tree)
            true
        }
        // Each builder returns a copy of its props tagged with `type`.
        for (type in UiParser.TYPES) {
            // Kotlin gives each loop pass a fresh `type`, so every builder tags its output with
            // its own type name rather than the last one in `UiParser.TYPES`.
            installFn(runtime, cx, lib, ui, type, 1) { c ->
                builder(c.cx, lib, type, c.arg(0))
            }
        }
        // `allavel.ui.chat` is only available to official modules.
        if (runtime.source.official) {
            installFn(runtime, cx, lib, ui, "chat", 1) { c ->
                builder(c.cx, lib, "chat", c.arg(0))
            }
        }
        root.defineProperty("ui", freeze(ui), ScriptableObject.READONLY or ScriptableObject.PERMANENT)

        // The official extension, present only when the runtime provides one.
        runtime.official?.install(cx, scope, root)

        // The root is frozen only after every namespace and the official extension are attached.
        // It is then published as a read-only, permanent global, so modules can neither replace
        // `allavel` nor add to it.
        freeze(root)
        scope.global.defineProperty("allavel", root, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
        return root
    }

    /** Copy of [props] tagged with `type`. */
    private fun builder(cx: Context, lib: Scriptable, type: String, props: Any?): Scriptable {
        val out = cx.newObject(lib)
        // Arrays, functions, primitives, null and undefined contribute no properties, so those
        // inputs produce just `{ type }`.
        if (props is ScriptableObject && props !is NativeArray && props !is Function) {
            for (id in props.getIds()) {
                // Integer ids are read and written by index so that array-like keys stay indexed
                // in the copy.
                val value = if (id is Int) {
                    ScriptableObject.getProperty(props, id)
                } else {
                    ScriptableObject.getProperty(props, id.toString())
                }
                if (id is Int) ScriptableObject.putProperty(out, id, value) else ScriptableObject.putProperty(out, id.toString(), value)
            }
        }
        // `type` is written last, so a `type` supplied in props is always overwritten by the
        // builder's own name.
        ScriptableObject.putProperty(out, "type", type)
        return out
    }

    /** A detached, frozen object holding the `module` and `launcher` data. */
    fun contextObject(cx: Context, scope: ModuleScope, runtime: ModuleRuntime, host: ModuleHost): Scriptable =
        freeze(
            JsBridge.fromJson(
                cx,
                scope.library,
                buildJsonObject {
                    put("module", moduleJson(runtime))
                    put("launcher", launcherJson(host))
                },
            ) as ScriptableObject,
        )

    private fun moduleJson(runtime: ModuleRuntime): JsonObject = buildJsonObject {
        put("id", runtime.manifest.id)
        put("version", runtime.manifest.version)
        putJsonArray("permissions") { runtime.manifest.permissions.forEach { add(JsonPrimitive(it)) } }
    }

    internal fun launcherJson(host: ModuleHost): JsonObject = buildJsonObject {
        put("version", host.launcherVersion)
        put("os", host.os())
        put("locale", host.locale())
        put("theme", host.theme())
    }

    fun refreshLauncher(cx: Context, lib: Scriptable, root: AllavelRoot, host: ModuleHost) {
        // This rebuilds the snapshot from the host's current version, OS, locale and theme, and
        // freezes it like the first one.
        root.launcherValue = freeze(JsBridge.fromJson(cx, lib, launcherJson(host)) as ScriptableObject)
    }

    /** Deep freeze: non-writable, non-configurable, non-extensible, recursively. */
    fun freeze(obj: ScriptableObject): ScriptableObject {
        for (id in obj.allIds) {
            val value = if (id is Int) obj.get(id, obj) else obj.get(id.toString(), obj)
            // Functions are not recursed into, so host functions keep their own properties as they
            // are. Any other nested object, including array elements, is frozen as well.
            if (value is ScriptableObject && value !is BaseFunction) freeze(value)
            // For named properties the existing DONTENUM bit is kept, so hidden properties stay
            // hidden. Indexed properties always become enumerable, read-only and permanent.
            when (id) {
                is String -> obj.setAttributes(
                    id,
                    (ScriptableObject.READONLY or ScriptableObject.PERMANENT) or (obj.getAttributes(id) and ScriptableObject.DONTENUM),
                )
                is Int -> obj.setAttributes(id, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
            }
        }
        // Extensions are blocked only after all existing properties are locked, which leaves the
        // object fully immutable.
        obj.preventExtensions()
        return obj
    }

    private fun installObj(cx: Context, lib: ScriptableObject): NativeObject =
        cx.newObject(lib) as NativeObject

    private fun installFn(
        runtime: ModuleRuntime,
        cx: Context,
        lib: ScriptableObject,
        target: ScriptableObject,
        name: String,
        arity: Int,
        impl: (HostCall) -> Any?,
    ) {
        val fn = HostFunction(name, arity, runtime, impl)
        // This gives the host function the library's Function prototype and parent scope, as
        // native functions have.
        ScriptRuntime.setFunctionProtoAndParent(fn, cx, lib)
        // Every host function is defined read-only and permanent on its target, so modules cannot
        // reassign or delete it.
        target.defineProperty(name, fn, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
    }

    /** `allavel.storage` keys: a string of 1 to 128 characters. */
    private fun HostCall.storageKey(): String = string(0, "key", minLength = 1, maxLength = 128)
}
