/*
 * Shared limits for application rules, plus a helper that brackets hosts containing colons, such
 * as "fe80::1" becoming "[fe80::1]".
 */
@file:JvmName("RoutingPolicyKt")

package app.stop1984.core.routing

internal const val MAX_APPLICATION_RULES = 256

internal const val MAX_APPLICATION_PATH_LENGTH = 1024

internal fun formatAuthorityHost(host: String): String =
    if (host.contains(':')) "[$host]" else host
