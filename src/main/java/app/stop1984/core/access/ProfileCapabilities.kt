/*
 * Holds the eight per-profile permission flags that ProfileAccessPolicy produces, plus two
 * presets.
 */
package app.stop1984.core.access

data class ProfileCapabilities(
    val select: Boolean,
    val editDns: Boolean,
    val editSplit: Boolean,
    val editLanBypass: Boolean,
    val viewSecrets: Boolean,
    val editConnection: Boolean,
    val delete: Boolean,
    val export: Boolean,
) {
    companion object {
        val FULL = ProfileCapabilities(true, true, true, true, true, true, true, true)
        /**
         * Only select is true; copy(select = false) derives the all-false set.
         */
        val SELECT_ONLY = ProfileCapabilities(true, false, false, false, false, false, false, false)
    }
}
