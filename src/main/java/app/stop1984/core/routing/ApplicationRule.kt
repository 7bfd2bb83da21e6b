/*
 * Parses and normalizes an absolute Windows path to an .exe into an ApplicationRule; parse is the
 * only way to build one and returns null on any bad input. Equality and hashing use the lowercased
 * path, so rules differing only in case collapse in sets.
 */
package app.stop1984.core.routing

import java.util.Locale

class ApplicationRule private constructor(
    val path: String,
) {
    val comparisonKey: String get() = path.lowercase(Locale.ROOT)

    override fun equals(other: Any?): Boolean =
        other is ApplicationRule && comparisonKey == other.comparisonKey

    override fun hashCode(): Int = comparisonKey.hashCode()

    override fun toString(): String = path

    companion object {
        private val INVALID_PATH_CHARACTERS = setOf('<', '>', ':', '"', '|', '?', '*')

        fun parse(value: String): ApplicationRule? {
            // Forward slashes become backslashes, so "c:/Tools/a.exe" is checked as
            // "c:\Tools\a.exe".
            val candidate = value.trim().replace('/', '\\')
            // A minimum of 7 chars guarantees that indices 0 to 2 exist before they are read.
            if (
                candidate.length !in 7..MAX_APPLICATION_PATH_LENGTH ||
                candidate[1] != ':' ||
                candidate[2] != '\\' ||
                !candidate[0].isLetter() ||
                !candidate.endsWith(".exe", ignoreCase = true) ||
                candidate.any { it == '\u0000' || it == '\r' || it == '\n' }
            ) {
                return null
            }
            // A doubled backslash yields an empty segment, which the blank check rejects.
            val segments = candidate.substring(3).split('\\')
            if (
                segments.any { segment ->
                    segment.isBlank() ||
                        segment == "." ||
                        segment == ".." ||
                        segment.last() == ' ' ||
                        segment.last() == '.' ||
                        segment.any { it.code < 0x20 || it in INVALID_PATH_CHARACTERS } ||
                        segment.isReservedWindowsName()
                }
            ) {
                return null
            }
            val canonical = buildString {
                append(candidate[0].uppercaseChar())
                append(":\\")
                append(segments.joinToString("\\"))
            }
            return ApplicationRule(canonical)
        }

        private fun String.isReservedWindowsName(): Boolean {
            // Only the text before the first dot counts, so "nul.txt.exe" is reserved, while
            // "COM10" is not.
            val stem = substringBefore('.').uppercase(Locale.ROOT)
            return stem in setOf("CON", "PRN", "AUX", "NUL") ||
                stem.matches(Regex("(?:COM|LPT)[1-9]"))
        }
    }
}
