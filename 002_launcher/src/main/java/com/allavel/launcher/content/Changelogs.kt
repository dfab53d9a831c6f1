package com.allavel.launcher.content

/**
 * Selezione incrementale dei changelog tra due versioni di una lista ordinata dalla
 * più recente alla più vecchia.
 *
 * Comportamento:
 * - **Update**: tutte le versioni da `currentId` (esclusa) fino a `targetId` (inclusa),
 *   i changelog intermedi compresi, fino a `max`.
 * - **Downgrade**: si mostra *solo* il changelog della versione scelta, non quelli che
 *   verrebbero "persi" tornando indietro.
 * - **Reinstall** (`currentId == targetId`): solo la versione scelta.
 * - **Nessun contesto** (`currentId == null`): solo la versione scelta (prima installazione).
 *
 * Un `currentId` assente dalla lista degrada a "mostra solo il target"; un `targetId`
 * assente dà una lista vuota.
 */
object Changelogs {

    /** Numero massimo predefinito di versioni intermedie mostrate in blocco. */
    const val MAX = 10

    fun <T> between(
        newestFirst: List<T>,
        id: (T) -> String,
        currentId: String?,
        targetId: String,
        max: Int = MAX,
    ): List<T> {
        // Only the first matching entry counts, so a duplicated id resolves to its newest
        // occurrence.
        val ti = newestFirst.indexOfFirst { id(it) == targetId }
        if (ti < 0) return emptyList()
        // An absent or unmatched currentId gives -1, which never exceeds ti, so only the target is
        // returned. Example: [v5,v4,v3,v2] with current v2 and target v4 gives [v4,v3]. A negative
        // max throws in take.
        val ci = if (currentId != null) newestFirst.indexOfFirst { id(it) == currentId } else -1
        // Update stretto (target più recente dell'attuale → indice minore): range incrementale.
        // Ogni altro caso (downgrade, reinstall, contesto ignoto): solo il changelog del target.
        return if (ci > ti) newestFirst.subList(ti, ci).take(max) else listOf(newestFirst[ti])
    }
}
