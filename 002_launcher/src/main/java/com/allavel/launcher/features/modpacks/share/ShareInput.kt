/*
 * Sorts pasted share text into a modpack link, an instance link, a bare code, a local pack file
 * path, or Invalid. classify trims the text and strips wrapping quotes or brackets and trailing
 * punctuation. It tries a local pack path first, then links searched in the trimmed but unstripped
 * text, then a bare code match on the stripped string.
 */
package com.allavel.launcher.features.modpacks.share

import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

sealed interface ShareInput {
	data class Modpack(val code: String) : ShareInput
	data class Instance(val code: String) : ShareInput
	data class BareCode(val code: String) : ShareInput
	data class LocalPack(val path: Path) : ShareInput
	data object Invalid : ShareInput

	companion object {
		private val PACK_EXTENSIONS = listOf(".enzpack", ".mrpack", ".zip")
		private const val MAX_LENGTH = 8192
		private val WRAPPERS = charArrayOf('"', '\'', '`', '<', '>', '(', ')', '[', ']')
		private val TRAILING = charArrayOf('.', ',', ';', '!', '?', ':')

		fun classify(raw: String): ShareInput {
			// Length is checked before trimming, so over-long input is rejected even if it is
			// mostly whitespace.
			if (raw.length > MAX_LENGTH) return Invalid
			val text = raw.trim()
			if (text.isEmpty()) return Invalid

			val unwrapped = text.trim(*WRAPPERS)
			val cleaned = unwrapped.trimEnd(*TRAILING).trim()

			localPack(cleaned)?.let { return it }

			// The link that appears first in the text wins
			val modpack = ShareCodeLink.MODPACK.findFirst(text)
			val instance = ShareCodeLink.INSTANCE.findFirst(text)
			// An equal start position favours Modpack.
			if (modpack != null && (instance == null || modpack.first <= instance.first)) {
				return Modpack(modpack.second)
			}
			instance?.let { return Instance(it.second) }

			if (ShareCodeLink.CODE.matches(cleaned)) return BareCode(cleaned)
			return Invalid
		}

		private fun localPack(text: String): ShareInput? {
			// Multi-line text is never taken as a path.
			if ('\n' in text) return null
			if (!PACK_EXTENSIONS.any { text.endsWith(it, ignoreCase = true) }) return null
			// Network (UNC) paths and remote file URIs are not treated as local packs
			if (!text.startsWith("file:", ignoreCase = true)
				&& text.replace('/', '\\').startsWith("\\\\")
			) return null
			// Malformed URIs or paths give null instead of throwing.
			val path = runCatching {
				if (text.startsWith("file:", ignoreCase = true)) {
					val uri = URI(text)
					if (!uri.authority.isNullOrEmpty()) return null
					if (uri.path?.startsWith("//") == true) return null
					Paths.get(uri)
				} else {
					Paths.get(text)
				}
			}.getOrNull() ?: return null
			// Checked again after parsing, because a parsed path can still come out as a UNC path.
			if (path.toString().startsWith("\\\\")) return null
			return LocalPack(path)
		}
	}
}
