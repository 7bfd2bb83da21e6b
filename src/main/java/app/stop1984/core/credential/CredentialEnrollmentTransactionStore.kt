/*
 * Contract to save, reload and clear one enrollment transaction, where load may return null.
 */
package app.stop1984.core.credential

interface CredentialEnrollmentTransactionStore {
    fun load(): CredentialEnrollmentTransaction?
    fun save(transaction: CredentialEnrollmentTransaction)
    fun clear()
}
