/*
 * Pairs a JSON request with its JSON response as one evidence record.
 */
package app.stop1984.desktop

import kotlinx.serialization.json.JsonObject

data class DesktopTargetCapabilityEvidence(
    val request: JsonObject,
    val response: JsonObject
)
