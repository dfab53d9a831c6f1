package com.allavel.launcher.instances

/**
 * Ordenação manual da biblioteca de jogos. A ordem é uma lista de ids de instância.
 * Instâncias ainda não posicionadas caem para o fim, mais novas primeiro.
 */
object LibraryOrder {

    /** Ordena as instâncias segundo a ordem manual; o restante vai pro fim (mais novo primeiro). */
    fun sorted(instances: List<Instance>, order: List<String>): List<Instance> {
        // For a duplicated id, associate keeps the last index.
        val position = order.withIndex().associate { (i, id) -> id to i }
        return instances.sortedWith(
            compareBy<Instance> { position[it.id] ?: Int.MAX_VALUE }
                .thenByDescending { it.createdAt },
        )
    }

    /**
     * Desloca [id] para a posição [index]: remove do ponto atual e reinsere. A lista
     * intermediária já reflete a remoção, e [index] é limitado ao tamanho dela.
     */
    fun move(current: List<String>, id: String, index: Int): List<String> {
        // Removes every copy of id, so duplicates collapse to one entry. Example: [a,b,c] moving a
        // to 2 gives [b,c,a].
        val without = current.filterNot { it == id }.toMutableList()
        // A negative index goes to the front; one past the end appends.
        val dest = index.coerceIn(0, without.size)
        without.add(dest, id)
        return without
    }
}
