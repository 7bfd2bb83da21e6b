/*
 * Immutable description of one account HTTP call, including its backend route and byte limits.
 */
package app.stop1984.core.account

data class AccountHttpRequest(
    val method: String,
    val url: String,
    val body: String?,
    val headers: Map<String, String>,
    val connectTimeoutMillis: Int,
    val readTimeoutMillis: Int,
    val route: BackendRoute,
    val maxRequestBytes: Int = 64 * 1024,
    val maxResponseBytes: Int = 1024 * 1024
) {
    /**
     * The limits can only shrink the defaults: 1 to 65536 request bytes and 1 to 1048576 response
     * bytes. Zero or a larger value throws.
     */
    init {
        require(maxRequestBytes in 1..(64 * 1024))
        require(maxResponseBytes in 1..(1024 * 1024))
    }

    /**
     * Prints the body and header values as hidden, and the route only as "direct" or "socks".
     */
    override fun toString(): String =
        "AccountHttpRequest(method=$method, url=$url, body=${body?.let { "<redacted>" }}, " +
            "headerNames=${headers.keys}, connectTimeoutMillis=$connectTimeoutMillis, " +
            "readTimeoutMillis=$readTimeoutMillis, route=${when (route) {
                BackendRoute.Direct -> "direct"
                is BackendRoute.Socks -> "socks"
            }})"
}
