/*
 * Carries an optional managed label together with a local policy JSON object.
 */
package app.stop1984.desktop

import kotlinx.serialization.json.JsonObject

data class TargetOnlyLaunchIntent(
    val managedLabel: String?,
    val localPolicy: JsonObject,
)
