/*
 * Describes how backend calls travel, either directly or through a SOCKS proxy with optional
 * credentials.
 */
package app.stop1984.core.account

/**
 * Network route used to reach backend APIs.
 */
sealed interface BackendRoute {
    data object Direct : BackendRoute

    data class Socks(
        val host: String,
        val port: Int,
        val username: String?,
        val password: String?,
    ) : BackendRoute {
        /**
         * Logs show only whether a username is present, and the password is always redacted.
         */
        override fun toString(): String =
            "Socks(host=$host, port=$port, username=${username?.let { "<set>" }}, password=<redacted>)"
    }
}
