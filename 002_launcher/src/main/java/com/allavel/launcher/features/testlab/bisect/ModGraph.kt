package com.allavel.launcher.features.testlab.bisect

/**
 * Afhankelijkheidsgrafiek tussen mods: welke mod levert welk id, en wie heeft welke nodig.
 *
 * Een afhankelijkheidsrand "a -> b" betekent: mod a heeft mod b nodig (a hangt
 * van b af). [deps] = rechtstreekse afhankelijkheden van een mod.
 *
 * [units] zijn de uitvoereenheden van de bisect: mods waar geen andere mod van
 * afhangt, elk samen met de sluiting van hun afhankelijkheden. Een zelfstandige
 * mod is zo simpelweg z'n eigen eenheid.
 */
internal class ModGraph(nodes: List<ModNode>) {

    /**
     * Gesorteerd op titel (lowercase) en daarna key, gescheiden door een
     * nulbyte, voor een deterministische volgorde.
     */
    val nodes = nodes.sortedBy { it.title.lowercase() + "\u0000" + it.key }

    /**
     * With duplicate keys, the last node in sorted order wins.
     */
    private val byKey: Map<String, ModNode> = this.nodes.associateBy { it.key }

    /** id-sleutel -> eerste mod die dat id levert. */
    private val provider: Map<String, String> = HashMap<String, String>().also { m ->
        for (n in this.nodes) for (p in n.provides) m.putIfAbsent(p, n.key)
    }

    /** Rechtstreekse afhankelijkheden (modkeys) van een mod. */
    fun deps(key: String): Set<String> {
        // Required ids that no mod provides are dropped, so a missing dependency never appears
        // here.
        return (byKey[key]?.requires ?: emptySet()).mapNotNullTo(linkedSetOf()) { provider[it] }
            .apply { remove(key) } // geen zelf-afhankelijkheid
    }

    /** Transitieve sluiting van [keys] (de keys zelf + alles wat ze nodig hebben). */
    fun closure(keys: Collection<String>): Set<String> {
        val out = linkedSetOf<String>()
        val queue = ArrayDeque(keys)
        while (queue.isNotEmpty()) {
            val k = queue.removeFirst()
            // The add check stops cycles, because a key already in out is never queued again.
            if (out.add(k)) queue.addAll(deps(k))
        }
        return out
    }

    /**
     * Mods waar geen andere mod van afhangt, aangevuld tot elke mod in de
     * sluiting van een eenheid valt (b.v. bij wederzijdse afhankelijkheden).
     */
    val units: List<String> = run {
        val required = this.nodes.flatMapTo(HashSet()) { deps(it.key) }
        val roots = this.nodes.map { it.key }.filter { it !in required }.toMutableList()
        var covered = closure(roots)
        for (n in this.nodes) {
            // Example: a and b need each other, so neither is a root; a sorts first and becomes
            // one unit covering both.
            if (n.key !in covered) {
                roots.add(n.key)
                // Recomputed after each added root, so later nodes it now covers are skipped.
                covered = closure(roots)
            }
        }
        roots
    }

    /** De *bibliotheken* die een uitvoereenheid mee sleept (sluiting min de eenheid zelf). */
    fun libraries(unit: String): Set<String> = closure(listOf(unit)) - unit

    /**
     * Uitvoereenheden waarvan de sluiting een van [libs] bevat (de eenheid
     * zelf niet meegerekend).
     */
    fun dependentsOf(libs: Set<String>): List<String> =
        units.filter { u -> closure(listOf(u)).any { it in libs && it != u } }

    /**
     * Unknown keys fall back to the key itself.
     */
    fun title(key: String): String = byKey[key]?.title ?: key
}
