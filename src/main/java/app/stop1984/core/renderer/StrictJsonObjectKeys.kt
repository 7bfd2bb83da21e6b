/*
 * Checks that a JSON text holds exactly one value and that no object in it repeats a key, and
 * throws on the first problem it finds. A private Scanner walks the text with one index that only
 * moves forward. readValue chooses a reader from the first character, and readObject and readArray
 * call back into it for nested values. Each object keeps its own key set, so the same key may
 * appear in separate objects. Failures come from require as IllegalArgumentException or from error
 * as IllegalStateException.
 */
package app.stop1984.core.renderer

internal object StrictJsonObjectKeys {
    fun requireUnique(text: String) {
        val scanner = Scanner(text)
        scanner.readValue()
        scanner.skipWhitespace()
        // Only whitespace may follow the top-level value, so "{} {}" fails here.
        require(scanner.atEnd()) { "trusted renderer JSON has trailing content" }
    }

    private class Scanner(private val text: String) {
        /**
         * Cursor shared by every reader; each read moves it past what it consumed.
         */
        private var index = 0

        fun atEnd(): Boolean = index == text.length

        fun skipWhitespace() {
            while (index < text.length && text[index] in WHITESPACE) {
                index++
            }
        }

        fun readValue() {
            skipWhitespace()
            // Fails on empty or all-whitespace input, or when the text ends right after ':' or
            // ','.
            require(index < text.length) { "trusted renderer JSON is incomplete" }
            when (text[index]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> readString()
                else -> readScalar()
            }
        }

        private fun readObject() {
            consume('{')
            skipWhitespace()
            // An empty object returns before any key set is made.
            if (consume('}')) return
            val keys = linkedSetOf<String>()
            do {
                skipWhitespace()
                // Keys must be strings, so a trailing comma as in {"a":1,} fails when readString
                // meets '}'.
                val key = readString()
                require(keys.add(key)) { "trusted renderer JSON contains duplicate object keys" }
                skipWhitespace()
                require(consume(':')) { "trusted renderer JSON object is invalid" }
                readValue()
                skipWhitespace()
                if (consume('}')) return
                require(consume(',')) { "trusted renderer JSON object is invalid" }
            } while (true)
        }

        private fun readArray() {
            consume('[')
            skipWhitespace()
            if (consume(']')) return
            do {
                // In [1,] the value after the comma starts with ']', and readScalar rejects that
                // as empty.
                readValue()
                skipWhitespace()
                if (consume(']')) return
                require(consume(',')) { "trusted renderer JSON array is invalid" }
            } while (true)
        }

        private fun readString(): String {
            require(consume('"')) { "trusted renderer JSON string is invalid" }
            val result = StringBuilder()
            while (index < text.length) {
                val character = text[index++]
                when (character) {
                    '"' -> return result.toString()
                    '\\' -> result.append(readEscape())
                    else -> {
                        // Raw control characters below space are rejected; they must be escaped.
                        if (character < ' ') error("trusted renderer JSON string is invalid")
                        result.append(character)
                    }
                }
            }
            error("trusted renderer JSON string is incomplete")
        }

        private fun readEscape(): Char {
            require(index < text.length) { "trusted renderer JSON escape is incomplete" }
            return when (val escaped = text[index++]) {
                '"', '\\', '/' -> escaped
                'b' -> '\b'
                'f' -> '\u000c'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                'u' -> {
                    require(index + 4 <= text.length) { "trusted renderer JSON unicode escape is incomplete" }
                    val value = text.substring(index, index + 4).toIntOrNull(16)
                        ?: error("trusted renderer JSON unicode escape is invalid")
                    index += 4
                    value.toChar()
                }
                else -> error("trusted renderer JSON escape is invalid")
            }
        }

        private fun readScalar() {
            val start = index
            // A scalar runs until whitespace, ',', ']', '}' or the end of the text; its characters
            // themselves are not inspected.
            while (index < text.length && text[index] !in SCALAR_DELIMITERS) {
                index++
            }
            require(index > start) { "trusted renderer JSON scalar is invalid" }
        }

        /**
         * Returns false without moving the index, so callers can use it both for optional
         * characters and for required ones.
         */
        private fun consume(expected: Char): Boolean {
            if (index < text.length && text[index] == expected) {
                index++
                return true
            }
            return false
        }

        private companion object {
            val WHITESPACE = charArrayOf(' ', '\t', '\r', '\n')
            val SCALAR_DELIMITERS = charArrayOf(' ', '\t', '\r', '\n', ',', ']', '}')
        }
    }
}
