/*
 * The account role a capability set is issued for; each role has one fixed flag matrix.
 */
package app.stop1984.core.access

enum class AccountRole { STANDARD, PRO, ADMIN }
