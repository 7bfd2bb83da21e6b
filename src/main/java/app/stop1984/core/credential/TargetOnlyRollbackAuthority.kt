/*
 * Pairs an account subject with a profile keyset, and string output hides both values.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

data class TargetOnlyRollbackAuthority(
    val accountSubject: String,
    val profileKeyset: JsonObject,
) {
    override fun toString(): String = "TargetOnlyRollbackAuthority(<redacted>)"
}
