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
import org.mozilla.javascript.ScriptableObject.DONTENUM
import org.mozilla.javascript.ScriptableObject.PERMANENT
import org.mozilla.javascript.ScriptableObject.READONLY

/**
 * Builds and installs the frozen `allavel` global the module script sees. Its members are defined
 * `READONLY|PERMANENT`, and every object involved is sealed ([ScriptableObject.preventExtensions]) after
 * it is populated.
 *
 * `allavel.ui.<type>(props)` only *builds* a plain description object — it never renders anything.
 * The only thing here that changes the runtime's UI tree is `allavel.ui.render(tree)`.
 */
object AllavelApi {
    // The levels a script may name in `allavel.log` / `allavel.notify`.
    private val LOG_LEVELS = listOf("debug", "info", "warn", "error")
    /**
     * These differ from LOG_LEVELS: "warning" instead of "warn", plus "success".
     */
    private val NOTIFY_LEVELS = listOf("info", "success", "warning", "error")

    /**
     * Defines the frozen `allavel` namespace in the module's global scope and returns it, so the
     * launcher snapshot can later be swapped in through [refreshLauncher].
     */
    fun install(cx: Context, scope: ModuleScope, runtime: ModuleRuntime, host: ModuleHost): AllavelRoot {
        val lib = scope.library
        val root = AllavelRoot()
        // The prototype and parent come from the library scope, so Object.prototype methods
        // resolve in the module's own realm.
        root.prototype = ScriptableObject.getObjectPrototype(lib)
        root.parentScope = lib
        root.defineProperty("apiVersion", 1, READONLY or PERMANENT)

        // The module's own identity and the launcher context we expose, both frozen.
        root.defineProperty("module", AllavelApi.freeze(JsBridge.fromJson(cx, lib, moduleJson(runtime)) as ScriptableObject), READONLY or PERMANENT)
        // The snapshot is kept in launcherValue as well, so that refreshLauncher can replace it
        // later.
        root.launcherValue = AllavelApi.freeze(JsBridge.fromJson(cx, lib, launcherJson(host)) as ScriptableObject)
        root.defineProperty("launcher", root.launcherValue, READONLY or PERMANENT)

        // allavel.log(level, message) — needs no permission, just recorded in the module log.
        defineFn(runtime, cx, lib, root, "log", 2) { c ->
            val level = c.string(0, "level")
            // Validating against LOG_LEVELS first means valueOf below only ever receives DEBUG,
            // INFO, WARN or ERROR.
            if (!LOG_LEVELS.contains(level)) {
                throw HostError.invalid("level", "must be one of \"debug\", \"info\", \"warn\", \"error\"")
            }
            val message = c.arg(1)
            // Non-strings are rejected rather than coerced, so the script must convert them
            // itself.
            if (message !is CharSequence) {
                throw HostError.invalid(
                    "message",
                    "must be a string (convert with String(x) or JSON.stringify(x))",
                )
            }
            val text = message.toString()
            if (text.length > 4096) {
                // Only strings longer than 4096 chars can exceed 4096 UTF-8 bytes.
                val utf8 = utf8Length(message)
                if (utf8 > 4096L) {
                    throw HostError(
                        "too_large",
                        "message is larger than 4 KiB",
                        HostError.detailsOf("path" to "message", "limit" to 4096),
                    )
                }
            }
            runtime.log.add(ModuleLogLevel.valueOf(level.uppercase()), text)
            true
        }

        // allavel.instances.*
        val instances = AllavelApi.newNativeObject(cx, lib)
        defineFn(runtime, cx, lib, instances, "list", 0) { c ->
            c.require("instances.read")
            host.instances.list()
        }
        defineFn(runtime, cx, lib, instances, "get", 1) { c ->
            c.require("instances.read")
            host.instances.get(c.string(0, "instanceId"))
        }
        defineFn(runtime, cx, lib, instances, "listFiles", 2) { c ->
            c.require("instances.read")
            host.instances.listFiles(c.string(0, "instanceId"), c.optionalString(1, "dir") ?: "")
        }
        defineFn(runtime, cx, lib, instances, "readFile", 3) { c ->
            c.require("instances.read")
            val instanceId = c.string(0, "instanceId")
            val path = c.string(1, "path")
            val options = c.options(2, "options")
            val encoding = options?.enum("encoding", listOf("utf8", "base64")) ?: "utf8"
            options?.done()
            host.instances.readFile(instanceId, path, encoding)
        }
        // allavel.instances.writeFile / deleteFile — instances.write.
        defineFn(runtime, cx, lib, instances, "writeFile", 4) { c ->
            c.require("instances.write")
            val instanceId = c.string(0, "instanceId")
            val path = c.string(1, "path")
            // Options sit at index 3 but are read and checked before content at index 2, so an
            // options error is reported ahead of any content error.
            val options = c.options(3, "options")
            val encoding = options?.enum("encoding", listOf("utf8", "base64")) ?: "utf8"
            // Parent directories are created unless createDirs is false.
            val createDirs = options?.bool("createDirs") ?: true
            options?.done()
            val raw = c.arg(2)
            // The undefined check comes first so that missing content reports "is required" rather
            // than "must be a string".
            if (JsBridge.isUndefined(raw)) throw HostError.invalid("content", "is required")
            if (raw !is CharSequence) throw HostError.invalid("content", "must be a string")
            // base64 content is capped in encoded characters; utf8 content is checked by the bridge.
            // Raw content is never echoed.
            val content = if (encoding == "base64") {
                // The length is checked on the CharSequence before toString, so oversized base64
                // content is rejected without being copied.
                if (raw.length > 6_990_508) {
                    throw HostError("too_large", "content is longer than 6,990,508 base64 characters",
                        HostError.detailsOf("path" to "content"))
                }
                raw.toString()
            } else {
                JsBridge.checkString(raw, "content")
            }
            host.instances.writeFile(runtime, instanceId, path, content, encoding, createDirs)
        }
        defineFn(runtime, cx, lib, instances, "deleteFile", 2) { c ->
            c.require("instances.write")
            host.instances.deleteFile(runtime, c.string(0, "instanceId"), c.string(1, "path"))
            true
        }
        root.defineProperty("instances", AllavelApi.freeze(instances), READONLY or PERMANENT)

        // allavel.mods.* — read is instances.read; writes are mods.manage.
        val mods = AllavelApi.newNativeObject(cx, lib)
        defineFn(runtime, cx, lib, mods, "list", 1) { c ->
            c.require("instances.read")
            host.mods.list(c.string(0, "instanceId"))
        }
        defineFn(runtime, cx, lib, mods, "install", 2) { c ->
            c.require("mods.manage")
            val instanceId = c.string(0, "instanceId")
            // A missing request is turned into an "is required" error rather than a null request.
            val request = optionalObject(c.json(1, "request"), "request")
                ?: throw HostError.invalid("request", "is required")
            // The !! relies on required = true.
            val project = request.string("project", required = true, min = 1, max = 200)!!
            val versionId = request.string("versionId", min = 1, max = 200)
            // Dependencies are installed unless withDependencies is false; versionId may be
            // absent.
            val withDeps = request.bool("withDependencies") ?: true
            request.done()
            host.mods.install(runtime, instanceId, project, versionId, withDeps)
        }
        defineFn(runtime, cx, lib, mods, "enable", 2) { c ->
            c.require("mods.manage")
            host.mods.setEnabled(runtime, c.string(0, "instanceId"), c.string(1, "filename", min = 1, max = 255), true)
        }
        defineFn(runtime, cx, lib, mods, "disable", 2) { c ->
            c.require("mods.manage")
            host.mods.setEnabled(runtime, c.string(0, "instanceId"), c.string(1, "filename", min = 1, max = 255), false)
        }
        defineFn(runtime, cx, lib, mods, "remove", 2) { c ->
            c.require("mods.manage")
            host.mods.remove(runtime, c.string(0, "instanceId"), c.string(1, "filename", min = 1, max = 255))
            true
        }
        root.defineProperty("mods", AllavelApi.freeze(mods), READONLY or PERMANENT)

        // allavel.launch(instanceId, options?) — launcher-mediated launch.
        defineFn(runtime, cx, lib, root, "launch", 2) { c ->
            c.require("launch")
            val instanceId = c.string(0, "instanceId")
            val options = c.options(1, "options")
            // A launch is not a test unless test: true is passed.
            val test = options?.bool("test") ?: false
            val timeout = options?.int("timeoutSec", min = 30, max = 600)
            options?.done()
            // timeoutSec is refused without test: true even when it lies inside 30–600.
            if (timeout != null && !test) {
                throw HostError.invalid("options.timeoutSec", "is only allowed with test: true")
            }
            // 180 seconds is used when no timeoutSec was given.
            host.launches.launch(runtime, instanceId, test, (timeout ?: 180L).toInt())
        }

        // allavel.storage.* — this module's own key-value store.
        val storage = AllavelApi.newNativeObject(cx, lib)
        defineFn(runtime, cx, lib, storage, "get", 1) { c ->
            c.require("storage")
            runtime.storage.get(keyOf(c)) ?: JsonNull // an absent key reads as null.
        }
        defineFn(runtime, cx, lib, storage, "set", 2) { c ->
            c.require("storage")
            // The key is validated before the value, so key errors are reported first.
            val key = keyOf(c)
            // JSON has no undefined, so it is rejected explicitly; null is accepted.
            if (JsBridge.isUndefined(c.arg(1))) {
                throw HostError.invalid("value", "must not be undefined")
            }
            val value = JsBridge.toJson(c.arg(1), "value", 1_048_576L)
            runtime.storage.set(key, value)
            true
        }
        defineFn(runtime, cx, lib, storage, "remove", 1) { c ->
            c.require("storage")
            runtime.storage.remove(keyOf(c))
            true
        }
        defineFn(runtime, cx, lib, storage, "keys", 0) { c ->
            c.require("storage")
            JsonArray(runtime.storage.keys().map { JsonPrimitive(it) })
        }
        root.defineProperty("storage", AllavelApi.freeze(storage), READONLY or PERMANENT)

        // allavel.notify({title, body?, level?})
        defineFn(runtime, cx, lib, root, "notify", 1) { c ->
            c.require("notifications")
            val options = optionalObject(c.json(0, "options"), "options")
                ?: throw HostError.invalid("options", "is required")
            val title = options.string("title", required = true, min = 1, max = 80)!!
            val body = options.string("body", max = 300)
            // The level defaults to "info" when it is not given.
            val level = options.enum("level", NOTIFY_LEVELS) ?: "info"
            options.done()
            host.notifications.notify(runtime, title, body, level)
            true
        }

        // allavel.http.fetch(url, options?) — requires at least one declared http:<host> permission.
        val http = AllavelApi.newNativeObject(cx, lib)
        defineFn(runtime, cx, lib, http, "fetch", 2) { c ->
            if (runtime.manifest.httpHosts.isEmpty()) {
                throw HostError("permission_denied", "The module did not declare any http:<host> permission",
                    HostError.detailsOf("permission" to "http:<host>"))
            }
            val url = c.string(0, "url", min = 1)
            val options = c.options(1, "options")
            val method = options?.enum("method", listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD")) ?: "GET"

            val headers = options?.obj("headers")
            val bytes: Map<String, String>
            if (headers != null) {
                // The entry count is checked before any name is validated, so at most 50 names go
                // through the loop below.
                if (headers.obj.size > 50) {
                    throw HostError.invalid("options.headers", "must have at most 50 entries")
                }
                // associateWith keeps the script's property order, and the map goes from header
                // name to header value.
                bytes = headers.obj.keys.associateWith { name: String ->
                    val path = "options.headers.$name"
                    // A name must be 1 to 256 characters, each one from HttpFetcher.TOKEN_CHARS.
                    if (name.isEmpty() || name.length > 256 || name.any { ch -> ch !in HttpFetcher.TOKEN_CHARS }) {
                        throw HostError.invalid(path, "is not a valid header name")
                    }
                    val value = headers.string(name, required = true, max = 8192)!!
                    if ('\r' in value || '\n' in value) {
                        // A header value with an embedded newline would inject extra headers — reject it.
                        throw HostError.invalid(path, "must not contain CR or LF")
                    }
                    value
                }
                headers.done()
            } else {
                bytes = emptyMap()
            }

            val body = options?.string("body")
            // timeoutMs is bounded to 1,000–30,000 and defaults to 15,000 ms.
            val timeout = options?.int("timeoutMs", min = 1_000, max = 30_000) ?: 15_000L
            options?.done()

            // A body is rejected only for GET and HEAD; for POST, PUT, PATCH and DELETE it stays
            // optional.
            if (body != null && (method == "GET" || method == "HEAD")) {
                throw HostError.invalid("options.body", "is not allowed with $method")
            }
            host.http.fetch(runtime, url, method, bytes, body, timeout)
        }
        root.defineProperty("http", AllavelApi.freeze(http), READONLY or PERMANENT)

        // allavel.ai.chat(request) — requires the `ai` permission.
        val ai = AllavelApi.newNativeObject(cx, lib)
        defineFn(runtime, cx, lib, ai, "chat", 1) { c ->
            c.require("ai")
            val request = c.json(0, "request")
                ?: throw HostError.invalid("request", "is required")
            host.ai.chat(runtime, request)
        }
        root.defineProperty("ai", AllavelApi.freeze(ai), READONLY or PERMANENT)

        // allavel.ui.*
        val ui = AllavelApi.newNativeObject(cx, lib)
        defineFn(runtime, cx, lib, ui, "render", 1) { c ->
            if (runtime.deactivating) {
                // The module is being deactivated: a late render is ignored.
                return@defineFn true
            }
            // A new parser is built on each render call from the module's directory, its declared
            // http hosts and its official flag.
            val parser = UiParser(runtime.source.dir, runtime.manifest.httpHosts, runtime.source.official)
            runtime.render(parser.parse(c.arg(0)))
            true
        }
        // One builder per UI node type.
        for (type in UiParser.TYPES) {
            defineFn(runtime, cx, lib, ui, type, 1) { c -> builder(c.cx, lib, type, c.arg(0)) }
        }
        // Only official modules get the `chat` builder.
        if (runtime.source.official) {
            // chat is defined after the shared builders and exists only on official modules.
            defineFn(runtime, cx, lib, ui, "chat", 1) { c -> builder(c.cx, lib, "chat", c.arg(0)) }
        }
        root.defineProperty("ui", AllavelApi.freeze(ui), READONLY or PERMANENT)

        // Official-only capabilities, mounted by the runtime's official extension when it has one.
        val official = runtime.official
        // This must run before freeze(root) below, because preventExtensions would stop the
        // official extension from adding members to root.
        if (official != null) {
            official.install(cx, scope, root)
        }

        // Freezing root also re-walks module, launcher and the namespaces, which are already
        // frozen.
        AllavelApi.freeze(root)
        scope.global.defineProperty("allavel", root, READONLY or PERMANENT)
        return root
    }

    /**
     * Builds a UI node description: copies the own properties of [props] (when it is a plain object)
     * into a new object, then sets `type` last so [props] can't override it.
     */
    private fun builder(cx: Context, lib: Scriptable, type: String, props: Any?): Scriptable {
        val out = cx.newObject(lib)
        // Only plain objects are copied; arrays, functions, primitives and null give a node that
        // holds nothing but type.
        if (props is ScriptableObject && props !is NativeArray && props !is Function) {
            for (id in props.ids) {
                // Indexed ids are read and written through the Int overloads, because Rhino keeps
                // them apart from named properties.
                val value = if (id is Int) ScriptableObject.getProperty(props, id)
                else ScriptableObject.getProperty(props, id.toString())
                if (id is Int) ScriptableObject.putProperty(out, id, value)
                else ScriptableObject.putProperty(out, id.toString(), value)
            }
        }
        // type is written last, so a type key in props is always overwritten.
        ScriptableObject.putProperty(out, "type", type)
        return out
    }

    /** Builds a fresh, frozen object holding the `module` and `launcher` snapshots. */
    fun contextObject(cx: Context, scope: ModuleScope, runtime: ModuleRuntime, host: ModuleHost): Scriptable =
        AllavelApi.freeze(
            JsBridge.fromJson(
                cx,
                scope.library,
                buildJsonObject {
                    put("module", moduleJson(runtime))
                    put("launcher", launcherJson(host))
                },
            ) as ScriptableObject,
        )

    /** `allavel.module` — this module's own identity and the permissions its manifest declares. */
    private fun moduleJson(runtime: ModuleRuntime): JsonObject = buildJsonObject {
        put("id", runtime.manifest.id)
        put("version", runtime.manifest.version)
        putJsonArray("permissions") {
            for (p in runtime.manifest.permissions) add(JsonPrimitive(p))
        }
    }

    /** `allavel.launcher` — launcher version, OS, locale and theme. */
    internal fun launcherJson(host: ModuleHost): JsonObject = buildJsonObject {
        put("version", host.launcherVersion)
        put("os", host.os())
        put("locale", host.locale())
        put("theme", host.theme())
    }

    /** Replaces the root's launcher snapshot with a freshly built, frozen one. */
    fun refreshLauncher(cx: Context, lib: Scriptable, root: AllavelRoot, host: ModuleHost) {
        // This assigns the Kotlin field on AllavelRoot, which freezing the JS object does not
        // block, so it works after install has sealed root.
        root.launcherValue = AllavelApi.freeze(JsBridge.fromJson(cx, lib, launcherJson(host)) as ScriptableObject)
    }

    // ── freezing & property plumbing ─────────────────────────────────────────────────────────────

    /**
     * Recursively seals [obj]: nested objects (other than functions) are frozen first, every own
     * property becomes READONLY and PERMANENT, then the object itself stops extensions.
     */
    fun freeze(obj: ScriptableObject): ScriptableObject {
        // allIds also covers non-enumerable properties, so DONTENUM members are sealed too.
        for (id in obj.allIds) {
            val value = if (id is Int) obj.get(id, obj) else obj.get(id.toString(), obj)
            // Nested objects are frozen before their parent; function values are not recursed
            // into.
            if (value is ScriptableObject && value !is BaseFunction) freeze(value)
            // Named properties keep an existing DONTENUM bit.
            when (id) {
                is String -> obj.setAttributes(id, READONLY or PERMANENT or (obj.getAttributes(id) and DONTENUM))
                is Int -> obj.setAttributes(id, READONLY or PERMANENT)
            }
        }
        // Extensions are stopped only after every property's attributes have been set.
        obj.preventExtensions()
        return obj
    }

    private fun newNativeObject(cx: Context, lib: ScriptableObject): NativeObject =
        cx.newObject(lib) as NativeObject

    /** Installs one host function as a read-only, permanent property whose prototype is the realm's own. */
    private fun defineFn(
        runtime: ModuleRuntime,
        cx: Context,
        lib: ScriptableObject,
        target: ScriptableObject,
        name: String,
        arity: Int,
        impl: (HostCall) -> Any?,
    ) {
        val fn = HostFunction(name, arity, runtime, impl)
        // This gives fn the realm's Function.prototype and lib as its parent scope.
        ScriptRuntime.setFunctionProtoAndParent(fn, cx, lib)
        target.defineProperty(name, fn, READONLY or PERMANENT)
    }

    /**
     * Storage keys must be 1 to 128 characters.
     */
    private fun keyOf(c: HostCall): String = c.string(0, "key", min = 1, max = 128)
}
