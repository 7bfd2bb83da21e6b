/*
 * Wraps another transport, classifies each request into a coarse operation kind from its URL path
 * alone, and times the delegated call. After every call, whether it returned or threw, it passes
 * the kind, status and elapsed milliseconds to DesktopDiagnosticLog.http.
 */
package app.stop1984.desktop

import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.JvmAccountHttpTransport
import java.net.URI

/**
 * HTTP-transport wrapper that times each request by STRUCTURAL operation kind
 * only. Only the URL path is inspected to derive that kind; the full URL,
 * request headers and body are never logged.
 */
class DesktopDiagnosticHttpTransport private constructor(
    private val delegate: AccountHttpTransport,
) : AccountHttpTransport {
    constructor() : this(JvmAccountHttpTransport())

    override suspend fun execute(request: AccountHttpRequest): AccountHttpResponse {
        // A URL that fails to parse yields an empty path, which matches no branch and becomes
        // "other".
        val path = runCatching { URI(request.url).path }.getOrDefault("")
        // The first matching branch wins, so "/profiles/x/commit" is classed as "profiles", not
        // "commit".
        val kind = when {
            "/profiles" in path -> "profiles"
            path.endsWith("/prepare") -> "prepare"
            path.endsWith("/commit") -> "commit"
            path.endsWith("/rollback") -> "rollback"
            "admission" in path -> "admission"
            "enrollment" in path || "register" in path -> "enrollment"
            "/account" in path -> "account"
            else -> "other"
        }
        val started = System.nanoTime()
        // Stays 0 when the delegate throws, so a failed request is logged with status 0.
        var status = 0
        return try {
            delegate.execute(request).also { status = it.statusCode }
        } finally {
            // Runs in finally so thrown requests are timed too; integer division turns nanoseconds
            // into whole milliseconds, e.g. 2,700,000 ns gives 2 ms.
            DesktopDiagnosticLog.http(kind, status, (System.nanoTime() - started) / 1_000_000L)
        }
    }
}
