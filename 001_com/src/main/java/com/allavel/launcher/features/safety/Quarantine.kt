package com.allavel.launcher.features.safety

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SafePaths
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.name
import org.slf4j.LoggerFactory

/**
 * Where suspicious files go. A quarantined jar is moved out of the mods folder, so the game
 * does not load it anymore, but it is not destroyed either: whoever wants to can restore it.
 * Every file goes into its own folder below [root]; an index.json there keeps the metadata.
 */
internal class Quarantine(
  val root: Path,
  private val gameDir: (String) -> Path,
) {
  private val log = LoggerFactory.getLogger(Quarantine::class.java)
  val index: JsonFileStore<QuarantineIndex> =
    JsonFileStore(root.resolve("index.json"), QuarantineIndex.serializer()) { QuarantineIndex() }

  /** Moves a file of an instance behind lock and key. Throws when the file lies outside that instance. */
  fun quarantine(
    instanceId: String,
    instanceName: String,
    file: Path,
    findings: List<MalwareFinding>,
  ): QuarantinedFile {
    val game = gameDir(instanceId).toAbsolutePath().normalize()
    val source = file.toAbsolutePath().normalize()
    // Both paths are normalized first so ".." segments cannot pass the prefix check. The second
    // test rejects the instance folder itself.
    require(source.startsWith(game) && source != game) { "Not a file of the instance" }

    val id = UUID.randomUUID().toString()
    val dir = root.resolve(id)
    Files.createDirectories(dir)

    // The hash is taken before the move. The stored name gets a suffix so it is no longer a .jar.
    val sha256 = Hashing.hashFile(source, "SHA-256")
    // The name is rebuilt in restore from fileName + SUFFIX, so "foo.jar" is stored as
    // "foo.jar.quarantined". Both places must build it the same way.
    val target = dir.resolve(source.name + SUFFIX)
    Files.move(source, target) // throws if something is already under that name

    val entry = QuarantinedFile(
      id = id,
      instanceId = instanceId,
      instanceName = instanceName,
      originalPath = game.relativize(source).invariantSeparatorsPathString,
      fileName = source.name,
      sha256 = sha256,
      findings = findings,
      at = System.currentTimeMillis(),
    )
    // The index is written only after the move succeeds. A failed move leaves an empty folder but
    // no entry.
    index.update { it.copy(files = it.files + entry) }
    log.warn("Quarantined {} of {} ({})", entry.originalPath, instanceId, findings.joinToString { it.rule })
    return entry
  }

  /**
   * Brings a file back to its original place in its instance. Fails if the instance is gone.
   */
  fun restore(id: String): Path {
    val entry = index.value.files.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Not in quarantine")
    val stored = root.resolve(id).resolve(entry.fileName + SUFFIX)
    if (!Files.isRegularFile(stored)) {
      // The stale entry is dropped so it stops showing as restorable.
      forget(id)
      error("The quarantined file is no longer there")
    }
    // The stored path comes from the index file, so it is checked before use.
    require(SafePaths.isSafeRelativePath(entry.originalPath)) { "Bad stored path" }

    val game = gameDir(entry.instanceId)
    if (!Files.isDirectory(game)) error("The instance no longer exists")
    var target = game.resolve(entry.originalPath)
    Files.createDirectories(target.parent)
    if (Files.exists(target)) {
      // Never overwrite an existing file.
      target = target.resolveSibling("restored-" + target.name)
    }
    Files.move(stored, target)
    // This removes the folder only if it is empty. Any error is ignored so the restore still
    // counts.
    runCatching { Files.deleteIfExists(stored.parent) }
    forget(id)
    log.info("Restored {} to {}", entry.fileName, target)
    return target
  }

  fun folder(id: String): Path = root.resolve(id)

  private fun forget(id: String): QuarantineIndex =
    index.update { it.copy(files = it.files.filterNot { f -> f.id == id }) }

  companion object {
    const val SUFFIX = ".quarantined"
  }
}
