package com.allavel.launcher.content

import java.time.Instant
import java.time.OffsetDateTime

/** Выбор версий контента: показ по флагу, даунгрейд, установленная версия. */
object VersionChoices {
    /** Время ISO-8601 (со сдвигом или как Instant) в ms; null, если строка пуста или не разобрана. */
    fun parseTime(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        // The offset form is tried first, then a plain Instant. Any parse failure gives null
        // instead of throwing.
        return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .getOrElse { runCatching { Instant.parse(text).toEpochMilli() }.getOrNull() }
    }

    /** Наибольшая длина видимого списка версий. */
    const val MAX = 200

    /** Видимый список: сорт по дате убыв. (стабильно — при равных датах исходный порядок), фильтр showAll, дедуп, капа. */
    fun shown(choices: List<VersionChoice>, showAll: Boolean): List<VersionChoice> =
        choices.withIndex()
            .sortedWith(compareByDescending<IndexedValue<VersionChoice>> { it.value.publishedAt ?: Long.MIN_VALUE }.thenBy { it.index })
            .map { it.value }
            .filter { showAll || it.compatible }
            .distinctBy { it.candidate.versionId }
            .take(MAX)

    /** Установленная версия среди кандидатов: приоритет — привязанному versionId, иначе совпадение sha1 файла. */
    fun installed(choices: List<VersionChoice>, file: ContentFile, provider: ContentProvider): VersionChoice? {
        val versionId = file.ref(provider)?.versionId
        choices.firstOrNull { it.candidate.versionId == versionId }?.let { return it }
        // Without a sha1 there is no hash fallback.
        val sha1 = file.sha1 ?: return null
        return choices.firstOrNull { it.candidate.file.sha1.equals(sha1, ignoreCase = true) }
    }

    /** Даунгрейд: переключение на более старую версию. По дате публикации; нет дат — по порядку списка (новые первыми). */
    fun isDowngrade(choices: List<VersionChoice>, installed: VersionChoice?, target: VersionChoice): Boolean {
        // An unknown installed version or the same version is never a downgrade.
        if (installed == null || installed.candidate.versionId == target.candidate.versionId) return false
        val installedTime = installed.publishedAt
        val targetTime = target.publishedAt
        // When both dates are known, they decide alone. Equal dates give false.
        if (installedTime != null && targetTime != null) return targetTime < installedTime
        // Fallback order is the full list, incompatible versions included, newest first.
        val order = shown(choices, showAll = true).map { it.candidate.versionId }
        val installedIdx = order.indexOf(installed.candidate.versionId)
        val targetIdx = order.indexOf(target.candidate.versionId)
        // For example, installed at index 2 and target at 5 is a downgrade. A target missing from
        // the list gives -1, which is never a downgrade.
        return installedIdx >= 0 && targetIdx > installedIdx
    }
}
