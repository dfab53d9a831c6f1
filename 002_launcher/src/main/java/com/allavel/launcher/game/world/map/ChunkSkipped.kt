package com.allavel.launcher.game.world.map

import java.io.IOException

/** Chunk ruim/inválido, pulado pelo mapeamento. */
class ChunkSkipped(message: String) : IOException(message)
