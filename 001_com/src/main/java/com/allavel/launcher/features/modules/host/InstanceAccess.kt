/*
 * Gives modules a JSON view of launcher instances and file access inside each instance's game
 * directory. Every id-based call goes through instance(), which validates the id and looks it up,
 * and then through an InstanceSandbox rooted at that instance's game directory, which resolves the
 * caller's relative paths. Reads enforce MAX_FILE and MAX_LISTING and pass file bytes through
 * SessionIdRedactor before returning them. Writes and deletes first validate the request, then
 * check that no session is active, ask host.confirm, and check again before touching disk.
 * Failures reach the caller as HostError, and IOExceptions are rewrapped with HostError.io.
 */
package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.features.modules.runtime.ModuleHost
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.game.launch.SessionIdRedactor
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.Formatters

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

import kotlin.text.Charsets

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Acceso a instancias para los módulos con permiso `instances.read` /
 * `instances.write`.
 *
 * - La resolución y validación de rutas vive en [InstanceSandbox].
 * - Lectura: 5 MiB máx (oversize = error tipado, sin leer en memoria).
 *   Escritura/borrado: siempre confirmación del usuario
 *   (`instances.write`), siempre con la instancia parada, nunca sobre
 *   metadatos del lanzador, escritura atómica (tmp + move atómico).
 */
class InstanceAccess(
    private val services: AppServices,
    private val host: ModuleHost,
) {
    fun instance(id: String): Instance {
        // Only ASCII or Unicode letters, digits, '_' and '-' are accepted, at 1 to 64 characters.
        // For example "my-inst_1" passes, while "a/b", "" or a 65-character id are rejected before
        // any lookup.
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }
            || id.isEmpty() || id.length > 64) {
            throw unknownInstance(id)
        }
        // An id that is well formed but unknown gets the same not_found error as a malformed one.
        return services.instances.get(id) ?: throw unknownInstance(id)
    }

    private fun unknownInstance(id: String): HostError = HostError(
        code = "not_found",
        message = "No instance with id \"$id\"",
        details = HostError.detailsOf("instanceId" to id),
    )

    /**
     * The sandbox root is the game directory of the id returned by instance(), so an invalid id
     * fails here before any path work starts.
     */
    fun sandbox(id: String): InstanceSandbox =
        InstanceSandbox(services.instances.gameDir(instance(id).id))

    /** La instancia tiene una sesión activa. */
    fun isRunning(id: String): Boolean =
        services.launcher.session(id)?.state?.value?.isActive ?: false

    /** Rechazo `instance_running` si la instancia está corriendo. */
    fun requireNotRunning(id: String) {
        // A missing session, or one with a null state, counts as not running.
        if (isRunning(id)) {
            throw HostError(
                code = "instance_running",
                message = "The instance is running; close the game first",
                details = HostError.detailsOf("instanceId" to id),
            )
        }
    }

    // --- instances.read ---

    /** Ficha pública de la instancia. */
    fun toJson(instance: Instance): JsonObject = buildJsonObject {
        put("id", instance.id)
        put("name", instance.name)
        // This is null both when the instance has no folderId and when no folder with that id
        // exists anymore.
        put("folder", instance.folderId?.let { folderId ->
            services.instances.folders.firstOrNull { it.id == folderId }?.name
        }?.let { JsonPrimitive(it) } ?: JsonNull)
        put("minecraftVersion", instance.minecraftVersion)
        put("loader", instance.loader.id)
        // For VANILLA the loader version is always null, even if loaderVersion holds a value.
        put("loaderVersion", if (instance.loader == LoaderType.VANILLA) JsonNull
        else instance.loaderVersion?.let { JsonPrimitive(it) } ?: JsonNull)
        // A per-instance memory setting wins, and otherwise the global default setting is used.
        put(
            "memoryMb",
            instance.settings.maxMemoryMb ?: services.settings.current.defaultMaxMemoryMb,
        )
        // A blank Java path is reported as null, the same as an unset one.
        put("javaPath", instance.settings.javaPath?.takeIf { it.isNotBlank() }
            ?.let { JsonPrimitive(it) } ?: JsonNull)
        put("lastPlayedAt", instance.lastPlayedAt?.let { JsonPrimitive(IsoTime.format(it)) }
            ?: JsonNull)
        put("createdAt", IsoTime.format(instance.createdAt))
    }

    /**
     * Sorts by name ignoring case and breaks ties by id, so "alpha" and "Alpha" always come out in
     * a fixed order.
     */
    fun list(): JsonArray = JsonArray(
        services.instances.instances
            .sortedWith(compareBy<Instance, String>(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.id })
            .map(::toJson),
    )

    fun get(id: String): JsonObject = toJson(instance(id))

    fun listFiles(id: String, dir: String): JsonArray {
        val sandbox = sandbox(id)
        val target = sandbox.existing(dir, argName = "dir", allowRoot = true)
        if (!Files.isDirectory(target)) throw HostError.invalid("dir", "is a file, not a directory")
        val realRoot = sandbox.root.toRealPath()
        val entries = ArrayList<JsonObject>()
        try {
            Files.newDirectoryStream(target).use { stream ->
                for (child in stream) {
                    // Entries whose real path can't be resolved, such as dangling symlinks, are
                    // skipped silently.
                    val real = runCatching { child.toRealPath() }.getOrNull() ?: continue
                    // La entrada no puede apuntar fuera del sandbox.
                    if (real != realRoot && !real.startsWith(realRoot)) continue
                    // The limit is checked before adding, so 10,000 visible entries are returned
                    // and the 10,001st raises too_large. Skipped entries don't count toward it.
                    if (entries.size >= MAX_LISTING) throw HostError(
                        code = "too_large",
                        message = "The directory has more than $MAX_LISTING entries",
                        details = HostError.detailsOf("limit" to MAX_LISTING),
                    )
                    val isDir = Files.isDirectory(real)
                    entries += buildJsonObject {
                        // Paths are relative to the instance root. At the root they are the bare
                        // name, and elsewhere they take the dir prefix exactly as the caller gave
                        // it.
                        put("path", if (dir.isEmpty()) child.fileName.toString() else "$dir/${child.fileName}")
                        put("type", if (isDir) "dir" else "file")
                        // Type, size and time come from the resolved target, so a symlink reports
                        // what it points to. Directories report size 0.
                        put("size", if (isDir) 0L else Files.size(real))
                        put("modifiedAt", IsoTime.format(Files.getLastModifiedTime(real).toMillis()))
                    }
                }
            }
        } catch (e: HostError) {
            throw e
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
        // orden por path
        return JsonArray(entries.sortedBy { (it["path"] as JsonPrimitive).content })
    }

    /** `encoding`: `"utf8"` (por defecto) o `"base64"` para binarios. */
    fun readFile(id: String, path: String, encoding: String): String {
        val real = sandbox(id).existing(path)
        if (Files.isDirectory(real)) throw HostError.invalid("path", "is a directory")
        val size = Files.size(real)
        // The size is checked before reading, so an oversized file is never loaded. The limit is 5
        // * 1024 * 1024 = 5,242,880 bytes.
        if (size > MAX_FILE) throw HostError(
            code = "too_large",
            message = "The file is larger than 5 MiB",
            details = HostError.detailsOf("file" to path, "limit" to MAX_FILE),
        )
        val bytes = try {
            Files.readAllBytes(real)
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
        // El secreto de sesión de Minecraft se redacta antes de salir del host.
        val safeBytes = SessionIdRedactor.redactBytes(bytes)
        return if (encoding == "base64") {
            Base64.getEncoder().encodeToString(safeBytes)
        } else {
            // Any encoding value other than "base64" is decoded as UTF-8. Malformed bytes become
            // replacement characters instead of failing the call.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .decode(ByteBuffer.wrap(safeBytes))
                .toString()
        }
    }

    // --- instances.write (siempre con confirmación) ---

    fun writeFile(
        runtime: ModuleRuntime,
        id: String,
        path: String,
        content: String,
        encoding: String,
        createDirs: Boolean,
    ): JsonObject {
        val instance = instance(id)
        val sandbox = sandbox(id)
        val target = sandbox.forWrite(path)
        // The metadata check and the other validations run before the confirmation dialog, so the
        // user is never asked about a request that would be rejected.
        if (sandbox.isMetadataFile(target)) {
            throw HostError(
                code = "forbidden_path",
                message = "\"$path\" is launcher metadata and cannot be written",
                details = HostError.detailsOf("file" to path),
            )
        }
        val bytes = if (encoding == "base64") decodeBase64(content)
        else content.toByteArray(Charsets.UTF_8)
        // The limit applies to the decoded bytes, not to the length of the base64 text.
        if (bytes.size > MAX_FILE) throw HostError(
            code = "too_large",
            message = "The content is larger than 5 MiB",
            details = HostError.detailsOf("path" to "content", "limit" to MAX_FILE),
        )
        // NOFOLLOW_LINKS means a symlink that points to a directory is not rejected here.
        if (Files.isDirectory(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw HostError.invalid("path", "is an existing directory")
        }
        val parent = target.parent
        // With createDirs false, a missing parent fails now instead of after the user has
        // confirmed.
        if (!Files.isDirectory(parent) && !createDirs) {
            throw HostError(
                code = "not_found",
                message = "The parent directory of \"$path\" does not exist",
                details = HostError.detailsOf("file" to path),
            )
        }

        // Nunca se escribe con el juego corriendo.
        requireNotRunning(id)
        // Siempre se pide confirmación al usuario.
        host.confirm(
            runtime,
            "instances.write",
            UiText.of(
                HostStrings.writeFile,
                runtime.manifest.name,
                path,
                Formatters.bytes(bytes.size.toLong()),
                instance.name,
            ),
        )
        // re-chequeo tras el diálogo: el juego pudo arrancar mientras tanto
        requireNotRunning(id)

        try {
            // createDirectories does nothing when the parent already exists.
            Files.createDirectories(parent)
            // re-validar la jail tras crear directorios: defensa ante
            // carreras (symlink colocado entre el chequeo y la escritura)
            sandbox.forWrite(path)
            // escritura atómica: archivo temporal en el mismo directorio y
            // move atómico sobre el destino (el temporal nunca queda suelto)
            val tmp = Files.createTempFile(parent, ".allavel-", ".tmp")
            try {
                Files.write(tmp, bytes)
                // If the file system can't move atomically, Files.move throws an IOException,
                // which is reported as an io error and leaves the target untouched.
                Files.move(
                    tmp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } finally {
                // After a successful move the temp file is gone and this does nothing. On failure
                // it removes the partial temp file.
                Files.deleteIfExists(tmp)
            }
        } catch (e: HostError) {
            throw e
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
        return buildJsonObject {
            put("path", path)
            // The reported size is the decoded byte count, matching what was written to disk.
            put("size", bytes.size)
        }
    }

    fun deleteFile(runtime: ModuleRuntime, id: String, path: String) {
        val instance = instance(id)
        val sandbox = sandbox(id)
        // The path is used as given, without following links. A symlink is therefore judged and
        // deleted as the link itself, and its target is left alone.
        val lexical = sandbox.forWrite(path)
        // NOFOLLOW_LINKS lets a dangling symlink count as existing, so it can still be deleted.
        if (!Files.exists(lexical, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw HostError(
                code = "not_found",
                message = "\"$path\" does not exist in the instance",
                details = HostError.detailsOf("file" to path),
            )
        }
        if (sandbox.isMetadataFile(lexical)) {
            throw HostError(
                code = "forbidden_path",
                message = "\"$path\" is launcher metadata and cannot be deleted",
                details = HostError.detailsOf("file" to path),
            )
        }
        // Only a real directory is refused. A symlink that points to a directory passes on to
        // deletion of the link.
        if (Files.isDirectory(lexical, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw HostError.invalid("path", "is a directory; only files can be deleted")
        }

        requireNotRunning(id)
        // The confirmation sits between two running checks, in the same order as in writeFile.
        host.confirm(
            runtime,
            "instances.write",
            UiText.of(
                HostStrings.deleteFile,
                runtime.manifest.name,
                path,
                instance.name,
            ),
        )
        requireNotRunning(id)

        try {
            Files.delete(lexical)
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
    }

    /** Decodifica base64 sin espacios; completa el padding que falte. */
    private fun decodeBase64(text: String): ByteArray {
        if (text.any { it.isWhitespace() }) {
            throw HostError.invalid("content", "is not valid base64 (whitespace is not allowed)")
        }
        // Missing padding is added back: a 6-character input gets "==" to reach 8. Lengths with
        // remainder 1 can't be valid base64 and are rejected.
        val padded = when (text.length % 4) {
            0 -> text
            2 -> text + "=="
            3 -> text + "="
            else -> throw HostError.invalid("content", "is not valid base64")
        }
        return try {
            // The basic decoder rejects characters outside the standard alphabet, such as '-' or
            // '_', and also rejects misplaced padding.
            Base64.getDecoder().decode(padded)
        } catch (e: IllegalArgumentException) {
            throw HostError.invalid("content", "is not valid base64")
        }
    }

    /**
     * Both limits are public constants, and the error details put the same values into the "limit"
     * field.
     */
    companion object {
        /** Límite de lectura/escritura por archivo. */
        const val MAX_FILE = 5L * 1024 * 1024

        /** Tope de entradas por listado de directorio. */
        const val MAX_LISTING = 10_000
    }
}
