package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap

import com.allavel.launcher.features.modules.runtime.ChatNode
import com.allavel.launcher.features.modules.runtime.HandlerRef
import com.allavel.launcher.features.modules.runtime.ImageNode

/**
 * Ambiente de renderização: o que o renderizador pede ao host.
 *
 * - [dispatch]: entrega um handler do módulo com seus argumentos.
 * - [loadImage]: carrega o bitmap de um nó de imagem.
 * - [chat]: desenha a superfície de chat.
 *
 * [revision] identifica a versão atual do ambiente.
 */
class NodeEnv(
    val revision: Long,
    val dispatch: (HandlerRef, List<Any>) -> Unit,
    val loadImage: suspend (ImageNode) -> ImageBitmap?,
    val chat: @Composable (ChatNode) -> Unit,
)
