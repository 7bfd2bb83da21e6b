/*
 * Patterns for coordinator request ids and for 43-character base64url digests.
 */
package app.stop1984.core.credential

import kotlin.text.Regex

internal val ROLLOUT_COORDINATOR_REQUEST_ID = Regex("^[A-Za-z0-9._:-]+$")
internal val ROLLOUT_COORDINATOR_DIGEST = Regex("^[A-Za-z0-9_-]{43}$")
