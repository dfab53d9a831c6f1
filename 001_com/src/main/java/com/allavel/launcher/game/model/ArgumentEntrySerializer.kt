package com.allavel.launcher.game.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * A version-JSON argument is either a bare string or a `{rules, value}` object
 * whose `value` may itself be a string or an array of strings.
 */
object ArgumentEntrySerializer : KSerializer<ArgumentEntry> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("ArgumentEntry")

    private val rulesSerializer: KSerializer<List<Rule>> =
        ListSerializer(Rule.serializer())

    override fun deserialize(decoder: Decoder): ArgumentEntry {
        // Only JSON is supported: the entry's shape is decided from the raw JSON element.
        val json = decoder as JsonDecoder
        val element = json.decodeJsonElement()
        return when (element) {
            is JsonPrimitive -> ArgumentEntry.Plain(element.content)
            is JsonObject -> {
                // Rules go through the decoder's own Json instance, keeping its configuration; a
                // missing "rules" means none.
                val rules = element["rules"]
                    ?.let { json.json.decodeFromJsonElement(rulesSerializer, it) }
                    ?: emptyList()
                // Accept the key `values` as well as `value`.
                val value = element["value"] ?: element["values"]
                // A missing value or a nested object gives no values. An array holding a
                // non-primitive throws.
                val values = when (value) {
                    is JsonPrimitive -> listOf(value.content)
                    is JsonArray -> value.jsonArray.map { it.jsonPrimitive.content }
                    else -> emptyList()
                }
                ArgumentEntry.Conditional(rules, values)
            }
            else -> throw IllegalArgumentException("Unexpected argument entry: $element")
        }
    }

    override fun serialize(encoder: Encoder, value: ArgumentEntry) {
        // Only JSON is supported, as in deserialize
        val json = encoder as JsonEncoder
        val element = when (value) {
            is ArgumentEntry.Plain -> JsonPrimitive(value.value)
            is ArgumentEntry.Conditional -> buildJsonObject {
                put("rules", json.json.encodeToJsonElement(rulesSerializer, value.rules))
                // Values are always written as an array under "value", with rules even when empty.
                // A single string or a "values" key therefore round-trips in this normalised form.
                put("value", JsonArray(value.values.map { JsonPrimitive(it) }))
            }
        }
        json.encodeJsonElement(element)
    }
}
