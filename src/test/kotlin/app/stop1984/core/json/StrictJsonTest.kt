/*
 * StrictJson.requireUniqueFields accepts nested valid JSON with escapes, numbers and literals. It
 * must fail on duplicate keys at any depth, even when one key is written with a unicode escape. It
 * must also fail on trailing, broken or empty text.
 */
package app.stop1984.core.json

import kotlin.test.Test
import kotlin.test.assertFails

class StrictJsonTest {
    @Test
    fun acceptsUniqueFieldsAndRejectsDuplicatesOrBadText() {
        StrictJson.requireUniqueFields(""" { "a": [1, {"a": 2, "b": "x\"\u00e9"}], "b": null, "c": -1.5e3, "d": true } """)
        for (text in listOf(
            """{"a":1,"a":2}""",
            """{"o":[{"k":1,"k":1}]}""",
            """{"\u0061":1,"a":2}""",
            """{"a":1}{"b":2}""",
            """{"a":1,}""",
            """{"a":"unterminated}""",
            "",
        )) assertFails(text) { StrictJson.requireUniqueFields(text) }
    }
}
