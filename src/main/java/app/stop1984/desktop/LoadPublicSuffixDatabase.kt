/*
 * Parses raw public suffix list text into a PublicSuffixDatabase via parse.
 */
package app.stop1984.desktop

import app.stop1984.core.routing.PublicSuffixDatabase

internal suspend fun loadPublicSuffixDatabase(data: String): PublicSuffixDatabase =
    PublicSuffixDatabase.parse(data)
