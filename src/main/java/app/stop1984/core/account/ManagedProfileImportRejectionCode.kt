/*
 * Why the importer refused a synced profile.
 */
package app.stop1984.core.account

enum class ManagedProfileImportRejectionCode {
    PROFILE_PARSE_FAILED,
    VLESS_NOT_ALLOWED,
}
