/*
 * Turns the inventory script's JSON into a sorted, de-duplicated list of InstalledApplication
 * values, keeping only entries whose path ApplicationRule.parse accepts.
 */
@file:JvmName("WindowsInstalledApplicationInventoryKt")

package app.stop1984.desktop

import app.stop1984.core.routing.ApplicationRule
import app.stop1984.shared.logic.InstalledApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun parseInstalledApplicationsJson(value: String): List<InstalledApplication> {
    // Blank output means nothing was found. A lone object is treated as a one-element array, and
    // any other JSON value gives an empty list.
    val root = Json.parseToJsonElement(value.ifBlank { "[]" })
    val items = when (root) {
        is JsonArray -> root
        is JsonObject -> JsonArray(listOf(root))
        else -> JsonArray(emptyList())
    }
    // Entries that share a rule comparisonKey collapse into one: the shortest name wins, ties are
    // broken alphabetically, and the sources of all duplicates are merged. Results are sorted by
    // name ignoring case, then by key, and capped at 20,000.
    return items.asSequence()
        .mapNotNull(::objectOrNull)
        .mapNotNull { item ->
            val path = item.string("path")
            val rule = ApplicationRule.parse(path) ?: return@mapNotNull null
            // When the name is missing, C:\Apps\tool.exe becomes tool. Names are capped at 200
            // characters and sources at 40.
            val name = item.string("name").trim().ifEmpty {
                rule.path.substringAfterLast('\\').substringBeforeLast('.')
            }.take(200)
            val source = item.string("source").take(40).takeIf(String::isNotEmpty)
            InstalledApplication(name, rule, setOfNotNull(source))
        }
        .groupBy { installedApplication -> installedApplication.rule.comparisonKey }
        .map { (_, duplicates) ->
            duplicates.minWith(compareBy<InstalledApplication> { it.displayName.length }.thenBy { it.displayName })
                .copy(sources = duplicates.flatMap(InstalledApplication::sources).toSet())
        }
        .sortedWith { left, right ->
            val nameOrder = left.displayName.compareTo(right.displayName, ignoreCase = true)
            if (nameOrder != 0) nameOrder else left.rule.comparisonKey.compareTo(right.rule.comparisonKey)
        }
        .take(20_000)
}

private fun JsonObject.string(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

private fun objectOrNull(element: JsonElement): JsonObject? = element as? JsonObject
