/*
 * Non-fatal findings of a managed profile sync; only the name is logged.
 */
package app.stop1984.core.account

enum class ManagedProfileSyncWarning {
    PROFILE_PARSE_FAILED,
    PROFILE_NOT_IN_PLAN,
    // A credential-free profile URI carried secrets; they were dropped.
    MANAGED_SECRETS_DISCARDED,
}
