/*
 * Pins the input rules of the routing parsers. DnsUpstream.parse, DomainRule.parse and
 * ApplicationRule.parse return a canonical value for each accepted input shown here and null for
 * each rejected one. PublicSuffixDatabase.parse builds a lookup that answers public-suffix and
 * registrable-domain queries. Each forEach passes the input as the assertion message, so a failing
 * case names itself.
 */
package app.stop1984.core.routing

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RoutingRuleParsersTest {
    @Test
    fun `dns upstreams parse into canonical values`() {
        // A bare address defaults to tcp, and the scheme is case-folded. Default port 53 is
        // dropped. dot is an alias for tls, https gains the /dns-query path, and doh3 becomes h3.
        // A name before @ and a non-default port survive. IPv6 is lower-cased inside brackets, and
        // sdns passes through unchanged.
        val cases = mapOf(
            "1.1.1.1" to "tcp://1.1.1.1",
            "UDP://1.1.1.1:53" to "udp://1.1.1.1",
            "dot://dns.example.net" to "tls://dns.example.net",
            "https://dns.example.net" to "https://dns.example.net/dns-query",
            "doh3://cloudflare-dns.com/q" to "h3://cloudflare-dns.com/q",
            "tls://one.one@1.1.1.1:8853" to "tls://one.one@1.1.1.1:8853",
            "udp://[2001:DB8::1]:5353" to "udp://[2001:db8::1]:5353",
            "sdns://AQcAAAAAAAAA" to "sdns://AQcAAAAAAAAA",
        )
        cases.forEach { (input, canonical) -> assertEquals(canonical, DnsUpstream.parse(input)?.canonicalValue, input) }
        // Rejected inputs: empty input, unknown scheme, a path on tcp, port 0, an out-of-range
        // octet, whitespace, a URL fragment, an unclosed bracket, a doubled ::, a trailing IPv6
        // colon, an empty name before @, an empty sdns payload and a NUL character.
        val rejected = listOf("", "ftp://x.example", "tcp://1.1.1.1/path", "udp://1.1.1.1:0", "udp://256.1.1.1", "tcp://a b",
            "https://x.example/a#b", "udp://[::1", "udp://1::2::3", "udp://[1:2:3:4:5:6:7:8:]", "tls://@1.1.1.1", "sdns://", "tcp://a\u0000b")
        rejected.forEach { assertNull(DnsUpstream.parse(it), it) }
    }

    @Test
    fun `domain rules match the suffix and its subdomains only`() {
        // Surrounding spaces, the *. prefix, upper case and the trailing dot are all stripped
        // before the suffix is stored.
        val rule = DomainRule.parse(" *.Example.COM. ")!!
        assertEquals("example.com", rule.suffix)
        assertTrue(rule.matches("example.com") && rule.matches("a.b.EXAMPLE.com"))
        // Matching is on whole labels. A name that merely ends in the same text without a dot
        // boundary does not match, and neither does the suffix followed by further labels.
        assertFalse(rule.matches("badexample.com") || rule.matches("example.com.evil"))
        // Non-ASCII names are stored in their xn-- ASCII form.
        assertEquals("xn--e1afmkfd.xn--p1ai", DomainRule.parse("пример.рф")?.suffix)
        // Refused: single-label names, IP literals, a leading hyphen, an underscore, an empty
        // label and a 64-character label.
        listOf("localhost", "1.2.3.4", "-a.example", "a_b.example", "a..example", "${"a".repeat(64)}.example")
            .forEach { assertNull(DomainRule.parse(it), it) }
    }

    @Test
    fun `application rules take canonical windows exe paths`() {
        // Surrounding spaces are trimmed, the drive letter is upper-cased and slashes become
        // backslashes. The file name keeps its case.
        assertEquals("C:\\Program Files\\App\\app.EXE", ApplicationRule.parse(" c:/Program Files/App/app.EXE ")?.path)
        // Equality ignores case, so two spellings of one path are the same rule.
        assertEquals(ApplicationRule.parse("D:\\x\\A.exe"), ApplicationRule.parse("d:\\X\\a.EXE"))
        // Refused: relative or drive-relative paths, non-exe files, .. segments, segments ending
        // in a space or dot, wildcard characters, reserved device names (as the file or as a
        // folder) and UNC shares.
        listOf("app.exe", "C:app.exe", "C:\\app.txt", "C:\\a\\..\\b.exe", "C:\\a \\b.exe", "C:\\a\\b?.exe", "C:\\con.exe",
            "C:\\lpt1\\x.exe", "C:\\a.\\x.exe", "\\\\server\\share\\x.exe").forEach { assertNull(ApplicationRule.parse(it), it) }
    }

    @Test
    fun `public suffix rules with wildcards and exceptions`() {
        val database = PublicSuffixDatabase.parse(
            """
            // comment
            com
            co.uk
            *.ck
            !www.ck
            рф
            """.trimIndent(),
        )
        // *.ck makes any single label under ck public.
        assertTrue(database.isPublicSuffix("com") && database.isPublicSuffix("co.uk") && database.isPublicSuffix("a.ck"))
        // A name that matches no rule still counts as public, and the Unicode rule matches the
        // xn-- form of the query.
        assertTrue(database.isPublicSuffix("xn--p1ai") && database.isPublicSuffix("unlisted"))
        assertFalse(database.isPublicSuffix("example.com") || database.isPublicSuffix("www.ck") || database.isPublicSuffix("b.a.ck"))
        assertTrue(database.acceptsRegistrableDomain("example.co.uk") && database.acceptsRegistrableDomain("www.ck"))
        // A public suffix itself, or a name containing a wildcard, is not a registrable domain.
        assertFalse(database.acceptsRegistrableDomain("co.uk") || database.acceptsRegistrableDomain("*.a.ck"))
        // Input holding only comments yields no rules and is refused.
        assertFailsWith<IllegalArgumentException> { PublicSuffixDatabase.parse("// only comments\n") }
    }
}
