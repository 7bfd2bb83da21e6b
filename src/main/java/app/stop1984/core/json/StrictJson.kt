/*
 * Walks a JSON text once with a single cursor and throws if the text is malformed or if any object
 * repeats a field name; nothing is built or returned. requireUniqueFields creates a fresh Parser
 * for each call, so the index is never shared between texts. parse reads one value and then
 * requires the cursor to sit at the very end. readValue looks at the first character and hands off
 * to the object, array, string or scalar reader. Those readers recurse into one another and all
 * advance the same index.
 */
package app.stop1984.core.json

object StrictJson {
    fun requireUniqueFields(text: String) {
        Parser(text).parse()
    }

    private class Parser(private val text: String) {
        private var index = 0

        /**
         * Whitespace around the top-level value is allowed, but anything else after it, such as a
         * second value, fails the length check.
         */
        fun parse() {
            skipWhitespace()
            readValue()
            skipWhitespace()
            require(index == text.length) { "JSON contains trailing data" }
        }

        private fun readValue() {
            skipWhitespace()
            require(index < text.length) { "JSON is incomplete" }
            when (text[index]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> readString()
                else -> readScalar()
            }
        }

        private fun readObject() {
            index++
            skipWhitespace()
            // An empty object returns here before any key is read. A trailing comma, as in
            // {"a":1,}, fails in readString, which then finds '}' instead of a quote.
            if (consume('}')) return
            // The set is scoped to this one object, so {"a":{"a":1}} passes: inner and outer keys
            // never meet.
            val keys = mutableSetOf<String>()
            do {
                skipWhitespace()
                val key = readString()
                require(keys.add(key)) { "JSON contains duplicate fields" }
                skipWhitespace()
                require(consume(':')) { "JSON object is invalid" }
                readValue()
                skipWhitespace()
                if (consume('}')) return
                require(consume(',')) { "JSON object is invalid" }
            } while (true)
        }

        private fun readArray() {
            index++
            skipWhitespace()
            // An empty array returns before readValue, which would otherwise reject ']' as an
            // empty scalar.
            if (consume(']')) return
            do {
                readValue()
                skipWhitespace()
                if (consume(']')) return
                require(consume(',')) { "JSON array is invalid" }
            } while (true)
        }

        private fun readString(): String {
            require(consume('"')) { "JSON string is invalid" }
            val result = StringBuilder()
            while (index < text.length) {
                // The cursor moves past each character before it is inspected, so on return index
                // sits just past the closing quote.
                val character = text[index++]
                when (character) {
                    '"' -> return result.toString()
                    '\\' -> result.append(readEscape())
                    else -> {
                        // Raw characters below space are rejected here; inside a string they can
                        // appear only as escapes.
                        check(character >= ' ') { "JSON string is invalid" }
                        result.append(character)
                    }
                }
            }
            error("JSON string is incomplete")
        }

        private fun readEscape(): Char {
            require(index < text.length) { "JSON escape is incomplete" }
            return when (val escaped = text[index++]) {
                '"', '\\', '/' -> escaped
                'b' -> '\b'
                'f' -> '\u000C'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                'u' -> {
                    require(index + 4 <= text.length) { "JSON escape is incomplete" }
                    val value = text.substring(index, index + 4).toIntOrNull(16)
                    check(value != null) { "JSON escape is invalid" }
                    index += 4
                    value.toChar()
                }

                else -> error("JSON escape is invalid")
            }
        }

        private fun readScalar() {
            val start = index
            // A scalar is any non-empty run of characters up to the next whitespace, comma, ']' or
            // '}'.
            while (index < text.length && text[index] !in setOf(' ', '\t', '\r', '\n', ',', ']', '}')) index++
            require(index > start) { "JSON scalar is invalid" }
        }

        private fun skipWhitespace() {
            while (index < text.length && text[index] in setOf(' ', '\t', '\r', '\n')) index++
        }

        /**
         * The cursor advances only on a match, so callers can test for an optional '}' or ']'
         * before they require a separator.
         */
        private fun consume(expected: Char): Boolean {
            if (index >= text.length || text[index] != expected) return false
            index++
            return true
        }
    }
}
