package com.allavel.launcher.features.instancetools

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.Skip
import com.allavel.launcher.content.SkipReason
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.core.storage.UnsafeArchiveEntryException
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.NewInstance
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.slf4j.LoggerFactory

class InstanceTemplates(
  paths: LauncherPaths,
  private val instances: InstanceManager,
  private val content: () -> InstanceContent,
  private val trash: Trash,
  private val tasks: BackgroundTasks,
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  private val log = LoggerFactory.getLogger(InstanceTemplates::class.java)

  val root: Path = paths.root.resolve("templates")
  private val customIcon: (String) -> Path = paths::customIcon
  private val store =
    JsonFileStore(
      file = root.resolve("index.json"),
      serializer = TemplatesFile.serializer(),
      default = { TemplatesFile() },
    )

  val state: StateFlow<TemplatesFile>
    get() = store.state
  val templates: List<InstanceTemplate>
    get() = store.value.templates

  fun get(id: String): InstanceTemplate? = templates.firstOrNull { it.id == id }

  /** A template's directory; throws for an id that is not a template id. */
  fun dir(id: String): Path {
    require(ID.matches(id)) { "Bad template id: $id" }
    return root.resolve(id)
  }

  /** Save an instance as a template as a background task. */
  fun startSave(instanceId: String, name: String): Job {
    val instance = instances.require(instanceId)
    val finalName = name.trim().ifEmpty { instance.name }
    return tasks.launch(
      key = saveKey(instanceId),
      group = InstanceTemplates.TASK_GROUP,
      title = UiText.of(InstanceToolsStrings.savingTemplate, finalName),
    ) {
      // The untrimmed name is passed on, and save trims it again. finalName is used only for the
      // task title.
      val saved = save(instanceId, name)
      val summary =
        if (saved.leftOut.isEmpty())
          UiText.of(InstanceToolsStrings.templateSaved, saved.name, saved.items.size)
        else
          UiText.of(
            InstanceToolsStrings.templateSavedSkipped,
            saved.name,
            saved.items.size,
            saved.leftOut.size,
          )
      TaskDone(summary)
    }
  }

  /** Save an instance as a template. [startSave] runs this as a background task. */
  suspend fun save(instanceId: String, name: String): InstanceTemplate {
    val instance = instances.require(instanceId)
    val snapshot = content().identify(instanceId)

    val items = ArrayList<TemplateItem>()
    val leftOut = ArrayList<String>()
    for (file in snapshot.files) {
      val (provider, ref) =
        when {
          // A file matched on both providers is kept as a Modrinth item.
          file.match != null -> ContentProvider.MODRINTH to file.match
          file.curseforge != null -> ContentProvider.CURSEFORGE to file.curseforge
          else -> null to null
        }
      // A file is kept only with a provider, valid ids and a sha1; anything else is left out.
      if (
        provider == null ||
          ref == null ||
          file.sha1 == null ||
          !REF_ID.matches(ref.projectId) ||
          !REF_ID.matches(ref.versionId)
      ) {
        leftOut.add(file.baseName)
        continue
      }
      items +=
        TemplateItem(
          kind = file.kind,
          provider = provider,
          projectId = ref.projectId,
          versionId = ref.versionId,
          title = ref.title,
          fileName = file.baseName,
          enabled = file.enabled,
        )
    }

    val id = newId()
    return withContext(Dispatchers.IO) {
      Files.createDirectories(root)
      // The dot prefix and .tmp suffix can never match ID, so dir() never names a staging folder.
      // Staging sits under root so that the ATOMIC_MOVE below stays on one filesystem.
      val staging = root.resolve(".$id.tmp")
      try {
        Files.createDirectories(staging)

        // config/ goes into one zip inside the staging folder.
        val (configFiles, configBytes) =
          zipConfig(instances.gameDir(instanceId).resolve("config"), staging.resolve(CONFIG_ZIP))

        // Only a custom icon has a file to copy.
        val hasCustomIcon = instance.icon == "custom" && Files.isRegularFile(customIcon(instanceId))
        // The icon is copied only when it is a regular file. Otherwise the template records
        // "cube", as set below.
        if (hasCustomIcon) Files.copy(customIcon(instanceId), staging.resolve(ICON_PNG))

        val template =
          InstanceTemplate(
            id = id,
            name = name.trim().ifEmpty { instance.name },
            createdAt = clock(),
            minecraftVersion = instance.minecraftVersion,
            loader = instance.loader,
            loaderVersion = instance.loaderVersion,
            icon = if (instance.icon == "custom" && !hasCustomIcon) "cube" else instance.icon,
            allavelClient = instance.allavelClient,
            settings = instance.settings,
            items = items,
            leftOut = leftOut,
            configFiles = configFiles,
            configBytes = configBytes,
          )

        // A cancelled save must leave nothing: staging is deleted below, and no index entry is
        // written until this move and update both commit.
        currentCoroutineContext().ensureActive()
        Files.move(staging, dir(id), StandardCopyOption.ATOMIC_MOVE)
        // The index gets its entry only after the folder is in place, so an indexed template
        // always had a folder moved into place.
        store.update { it.copy(templates = it.templates + template) }

        log.info(
          "Saved template {} from {}: {} items, {} left out, {} config files",
          id,
          instanceId,
          items.size,
          leftOut.size,
          configFiles,
        )
        template
      } finally {
        // Staging is removed whether or not the save worked. NonCancellable so a cancel can not
        // interrupt the cleanup itself.
        withContext(NonCancellable) { staging.toFile().deleteRecursively() }
      }
    }
  }

  /** Zip the config directory, skipping links and enforcing the size cap as it goes. */
  private fun zipConfig(config: Path, zip: Path): Pair<Int, Long> {
    val files = ArrayList<Pair<Path, String>>()
    var total = 0L
    if (Files.isDirectory(config, LinkOption.NOFOLLOW_LINKS) && !FileLinks.isLink(config)) {
      Files.walkFileTree(
        config,
        object : SimpleFileVisitor<Path>() {
          override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            if (attrs.isRegularFile && !FileLinks.isLink(file)) {
              val size = attrs.size()
              total += size
              // The running total includes this file before the check. With 64 MB already counted,
              // the next non-empty file throws. The file count allows exactly 20,000; the 20,001st
              // throws. The exception leaves walkFileTree and stops the save, and finally removes
              // the staging folder.
              if (total > MAX_CONFIG_BYTES || files.size + 1 > MAX_CONFIG_FILES) {
                throw configTooLarge()
              }
              // Zip entry names use '/', so a Windows path sub\a.toml becomes the entry
              // config/sub/a.toml.
              files += file to config.relativize(file).toString().replace('\\', '/')
            }
            return FileVisitResult.CONTINUE
          }
        },
      )
    }
    // The zip is written even when config is missing, is a link or holds no regular files. Such a
    // zip has no entries, so restoring it writes nothing.
    ZipOutputStream(Files.newOutputStream(zip)).use { out ->
      for ((file, relative) in files) {
        out.putNextEntry(ZipEntry(CONFIG_PREFIX + relative))
        Files.copy(file, out)
        out.closeEntry()
      }
    }
    // Both counts come from the walk: the number of files zipped and their sizes at that moment.
    return files.size to total
  }

  /** The error for a config folder over the size or file cap. */
  private fun configTooLarge(): UserFacingException =
    UserFacingException(UiText.of(InstanceToolsStrings.configTooLarge, "64 MB"))

  fun rename(id: String, name: String) {
    // Names are trimmed and cut to 100 characters. A blank name changes nothing, and an unknown id
    // leaves the index as it was.
    val clean = name.trim().take(MAX_NAME)
    if (clean.isEmpty()) return
    store.update { file ->
      file.copy(templates = file.templates.map { if (it.id == id) it.copy(name = clean) else it })
    }
  }

  suspend fun delete(id: String): Path? =
    withContext(Dispatchers.IO) {
      // An unknown id returns null and changes nothing.
      val template = get(id) ?: return@withContext null
      // Moved to the trash rather than deleted.
      val folder = dir(id)
      val moved =
        if (Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
          trash.move(folder, category = TRASH_CATEGORY, label = template.name)
        } else null
      // The index entry is removed even when no folder existed. The return value is null in that
      // case.
      store.update { file -> file.copy(templates = file.templates.filterNot { it.id == id }) }
      moved
    }

  /**
   * Create an instance from a template. The instance itself is created right away; the config
   * restore and the downloads run behind it as a background task.
   */
  fun startCreate(templateId: String, name: String, folderId: String?): Instance {
    val template =
      get(templateId) ?: throw UserFacingException(UiText.of(InstanceToolsStrings.templateMissing))
    // The instance is created before the task starts, so it exists even if the task later fails.
    // restore then deletes it.
    val instance = createInstance(template, name, folderId)
    tasks.launch(
      key = createKey(instance.id),
      group = InstanceTemplates.TASK_GROUP,
      title = UiText.of(InstanceToolsStrings.creatingFromTemplate, instance.name),
      UiText.of(InstanceToolsStrings.restoringConfigs),
    ) { progress ->
      val skipped = restore(template, instance, progress)
      val summary =
        if (skipped.isEmpty())
          UiText.of(InstanceToolsStrings.createdFromTemplate, instance.name)
        else
          UiText.of(
            InstanceToolsStrings.createdFromTemplateSkipped,
            instance.name,
            skipped.size,
            skipped.joinToString { it.title },
          )
      TaskDone(
        message = summary,
        action = TaskAction.OpenInstance(instance.id, UiText.of(InstanceToolsStrings.openInstance)),
      )
    }
    return instance
  }

  /** Create — but do not fill — the instance a template describes. */
  fun createInstance(template: InstanceTemplate, name: String, folderId: String?): Instance {
    // A custom icon has no picture until it is copied below, so the instance starts with the
    // cube and the copy replaces it.
    val custom = template.icon == "custom"
    var instance =
      instances.create(
        NewInstance(
          name = name.trim().ifEmpty { template.name },
          minecraftVersion = template.minecraftVersion,
          loader = template.loader,
          loaderVersion = template.loaderVersion,
          folderId = folderId,
          icon = if (custom) "cube" else template.icon,
          allavelClient = template.allavelClient,
        )
      )

    // The settings ride along whole rather than field by field, so a setting added to
    // InstanceSettings is carried without this code having to know it exists.
    instance = instances.updateSettings(instance.id) { template.settings }

    // A failed icon copy is not a failed instance: losing a logo is not worth refusing to create.
    if (custom) {
      val saved = dir(template.id).resolve(ICON_PNG)
      if (Files.isRegularFile(saved, LinkOption.NOFOLLOW_LINKS)) {
        runCatching { instance = instances.setCustomIcon(instance.id, saved) }
      }
    }
    return instance
  }

  /**
   * Restore a template's config and resolve + install its content into [instance]. On failure
   * the instance is removed again.
   */
  suspend fun restore(
    template: InstanceTemplate,
    instance: Instance,
    progress: TaskProgress = TaskProgress { _, _ -> },
  ): List<Skip> {
    try {
      progress.report(null, UiText.of(InstanceToolsStrings.restoringConfigs))
      withContext(Dispatchers.IO) {
        restoreConfig(dir(template.id).resolve(CONFIG_ZIP), instances.gameDir(instance.id))
      }

      val (plan, skipped) = resolve(template, instance, progress)
      progress.report(0f, UiText.of(InstanceToolsStrings.downloadingContent))
      content().apply(plan) { p ->
        progress.report(p.fraction, BackgroundTasks.downloadDetail(p))
      }
      log.info(
        "Created {} from template {}: {} files, {} skipped",
        instance.id,
        template.id,
        plan.items.size,
        skipped.size,
      )
      return skipped
    } catch (error: Throwable) {
      // A failed create removes the instance. NonCancellable so the cleanup runs even though
      // this coroutine may be the thing being cancelled.
      withContext(NonCancellable) { runCatching { instances.delete(instance.id) } }
      // CancellationException is caught too, so a cancelled create also deletes its instance. Only
      // real failures are logged, and the error is always rethrown.
      if (error !is CancellationException) {
        log.warn(
          "Creating {} from template {} failed; removed the instance",
          instance.id,
          template.id,
          error,
        )
      }
      throw error
    }
  }

  private fun restoreConfig(zip: Path, gameDir: Path) {
    // A template without a config zip restores no config, and the create still goes on.
    if (!Files.isRegularFile(zip, LinkOption.NOFOLLOW_LINKS)) return

    // Check the whole archive before writing any of it. Extracting first and discovering the
    // limit half way through would leave a half-restored config that looks like a success.
    //
    // Everything through `extractPrefixed` is inside one `try`, so a zip that turns out bad
    // while extracting gets the same message.
    try {
      ZipFile(zip.toFile()).use { archive ->
        val entries = archive.entries().toList().filter { !it.isDirectory }
        // Directory entries are not counted, so these limits mirror the caps zipConfig applies on
        // save.
        if (entries.size > MAX_CONFIG_FILES) throw badConfig()
        // A negative size means a bad archive, not a free pass.
        if (entries.any { it.size < 0 }) throw badConfig()
        // Sizes come from the zip's own entries and are summed as Long, so 20,000 large entries
        // can not overflow.
        if (entries.sumOf { it.size } > MAX_CONFIG_BYTES) throw badConfig()
      }
      Archives.extractPrefixed(zip, gameDir.resolve("config"), listOf(CONFIG_PREFIX))
    } catch (e: UnsafeArchiveEntryException) {
      throw UserFacingException(UiText.of(InstanceToolsStrings.templateBadConfig), e)
    } catch (e: ZipException) {
      throw UserFacingException(UiText.of(InstanceToolsStrings.templateBadConfig), e)
    }
  }

  private fun badConfig() = UserFacingException(UiText.of(InstanceToolsStrings.templateBadConfig))

  /** Resolve a template's items into a plan and the entries that were skipped. */
  private suspend fun resolve(
    template: InstanceTemplate,
    instance: Instance,
    progress: TaskProgress,
  ): Pair<InstallPlan, List<Skip>> = resolveItems(template.items, instance, progress)

  /** Resolve and install [items] into an existing instance; returns what was skipped. */
  suspend fun installItems(
    instance: Instance,
    items: List<TemplateItem>,
    progress: TaskProgress = TaskProgress { _, _ -> },
  ): List<Skip> {
    val (plan, skipped) = resolveItems(items, instance, progress)
    progress.report(0f, UiText.of(InstanceToolsStrings.downloadingContent))
    content().apply(plan) { value ->
      progress.report(value.fraction, BackgroundTasks.downloadDetail(value))
    }
    return skipped
  }

  /** Resolve every reference concurrently, once per project, and add required dependencies. */
  private suspend fun resolveItems(
    all: List<TemplateItem>,
    instance: Instance,
    progress: TaskProgress,
  ): Pair<InstallPlan, List<Skip>> {
    val module = content()

    // At most RESOLVE_PARALLELISM lookups run at once.
    val items = all.filter { REF_ID.matches(it.projectId) && REF_ID.matches(it.versionId) }.distinctBy { it.provider to it.projectId }
    val done = AtomicInteger()
    val limit = Semaphore(RESOLVE_PARALLELISM)
    // With no items, no lookup runs, so the division by items.size below is never reached.
    progress.report(0f, UiText.of(InstanceToolsStrings.resolvingContent, 0, items.size))
    val resolved = coroutineScope {
      items.map { item ->
        async {
          val resolution =
            limit.withPermit { candidateFor(module, instance, item) }
          progress.report(
            (done.incrementAndGet().toFloat() / items.size) * 0.08f,
            UiText.of(InstanceToolsStrings.resolvingContent, done.get(), items.size),
          )
          item to resolution
        }
      }.awaitAll()
    }

    val skipped = ArrayList<Skip>()
    val planItems = ArrayList<PlanItem>()
    for ((item, candidate) in resolved) {
      // The ref's own title first, then the file name, then the project id.
      val title = item.title.ifBlank { item.fileName.ifBlank { item.projectId } }
      when {
        candidate == null ->
          skipped += Skip(item.projectId, title, SkipReason.NO_COMPATIBLE_VERSION)
        !candidate.downloadable ->
          skipped += Skip(item.projectId, title, SkipReason.NO_COMPATIBLE_VERSION)
        else ->
          planItems += PlanItem(
            candidate = candidate,
            dir = module.folder(instance.id, item.kind),
            // A disabled item is installed disabled.
            keepDisabled = !item.enabled,
          )
      }
    }

    // Required dependencies are added to the plan.
    val withDeps = module.withDependencies(instance, planItems)
    // Only the missing entries that were not already skipped above.
    val missing = withDeps.missing.filter { m -> skipped.none { it.projectId == m.projectId } }
    return InstallPlan(
      instanceId = instance.id,
      items = withDeps.items,
      skipped = skipped + missing,
      skipInfo = withDeps.skipInfo,
    ).let { plan ->
      plan to (skipped + missing)
    }
  }

  /**
   * Prefer the version the template names; fall back to the latest compatible version when that
   * one can not be used.
   */
  internal suspend fun candidateFor(
    module: InstanceContent,
    instance: Instance,
    item: TemplateItem,
  ): Candidate? {
    val type = item.kind.type
    return try {
      // The first try asks for the exact version the template names.
      module.resolveRoot(item.provider, instance, type, item.projectId, item.versionId)
    } catch (e: ContentException) {
      when (e.kind) {
        // A project that no longer exists is skipped, with no fallback to try.
        ContentException.Kind.PROJECT_NOT_FOUND -> null
        ContentException.Kind.NO_COMPATIBLE_VERSION,
        ContentException.Kind.VERSION_NOT_FOUND,
        ContentException.Kind.WRONG_PROJECT -> {
          try {
            // The null version asks for the latest compatible version instead.
            module.resolveRoot(item.provider, instance, type, item.projectId, null)
          } catch (again: ContentException) {
            // Only "nothing compatible" and "project gone" turn into a skip; any other failure
            // still fails the whole create.
            if (again.kind == ContentException.Kind.NO_COMPATIBLE_VERSION || again.kind == ContentException.Kind.PROJECT_NOT_FOUND) null else throw again
          }
        }
        // Any other failure is passed on.
        else -> throw e
      }
    }
  }

  private fun newId(): String {
    var id: String
    do {
      // The 15 hex digits come from a random UUID with its dashes removed, so the result matches
      // ID. The 13th digit is always the UUID version digit 4, so 14 of the 15 are random.
      id = "t" + UUID.randomUUID().toString().replace("-", "").take(15)
    } while (get(id) != null || Files.exists(root.resolve(id)))
    return id
  }

  companion object {
    private const val MAX_NAME = 100

    /** How many items are resolved at once. */
    private const val RESOLVE_PARALLELISM = 6
    /**
     * Only ids of this shape reach root.resolve in dir(), so a dot or a path separator in an id is
     * rejected first.
     */
    private val ID = Regex("^t[0-9a-f]{15}$")

    /** Provider ids: 1 to 64 ASCII letters and digits. */
    private val REF_ID = Regex("^[A-Za-z0-9]{1,64}$")

    fun saveKey(instanceId: String) = "template-save:$instanceId"

    fun createKey(instanceId: String) = "template-create:$instanceId"

    const val TASK_GROUP = "instance-tools"
    const val TRASH_CATEGORY = "templates"
    const val CONFIG_ZIP = "config.zip"
    const val ICON_PNG = "icon.png"
    private const val CONFIG_PREFIX = "config/"

    /** 64 MB. */
    const val MAX_CONFIG_BYTES = 64L * 1024 * 1024
    const val MAX_CONFIG_FILES = 20_000
  }
}
