package com.allavel.launcher.features.testlab.bisect

/**
 * Dependency graph of the instance mods. A node's requirements are resolved to the
 * nodes that provide them.
 */
class ModGraph(nodes: List<ModNode>) {
    /**
     * With key order, the node with the smallest key wins when several provide one name, and units
     * come out in key order.
     */
    val nodes: List<ModNode> = nodes.sortedBy { it.key }
    private val byKey = this.nodes.associateBy { it.key }
    /** provided name -> key of the first node providing it. */
    private val provider: Map<String, String> = HashMap<String, String>().also { m ->
        for (n in this.nodes) for (p in n.provides) m.putIfAbsent(p, n.key)
    }
    /** Keys not required by any other node, plus enough extra keys to reach every node. */
    val units: List<String> = run {
        val required = HashSet<String>()
        for (n in this.nodes) required += deps(n.key)
        val roots = this.nodes.map { it.key }.filterNot { it in required }.toMutableList()
        // Every node must be reachable from the units. With a dependency cycle none of its
        // nodes is unrequired, so one key of each component left out is added as a root.
        var covered = closure(roots)
        // Adds a key only if still uncovered. For A and B requiring each other, A becomes a root
        // and its closure covers B.
        for (n in this.nodes) if (n.key !in covered) {
            roots += n.key
            covered = closure(roots)
        }
        roots
    }

    /** Keys of the nodes providing what [key] requires, without [key] itself. */
    fun deps(key: String): Set<String> {
        val node = byKey[key]
        val out = LinkedHashSet<String>()
        // Requirements no node provides are dropped. An unknown key yields no deps.
        for (rq in node?.requires ?: emptySet()) provider[rq]?.let(out::add)
        // A node providing its own requirement is not its own dependency.
        out.remove(key)
        return out
    }

    /** Closed dependency set of [keys]. */
    fun closure(keys: Collection<String>): Set<String> {
        val out = LinkedHashSet<String>()
        val stack = ArrayDeque(keys)
        while (stack.isNotEmpty()) {
            val k = stack.removeFirst()
            // Visited keys are not expanded again, so cycles terminate.
            if (out.add(k)) stack.addAll(deps(k))
        }
        return out
    }

    /** Everything [unit] depends on, directly or not: its closure minus [unit]. */
    fun libraries(unit: String): Set<String> = closure(listOf(unit)) - unit

    /** Units whose closure contains a key of [libs] other than the unit itself. */
    fun dependentsOf(libs: Set<String>): List<String> =
        units.filter { u -> closure(listOf(u)).any { it in libs && it != u } }

    /** Title of the node, or [key] when it has none. */
    fun title(key: String): String = byKey[key]?.title ?: key
}
