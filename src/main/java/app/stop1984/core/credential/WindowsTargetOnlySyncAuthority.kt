/*
 * Gives the current sync authority result on demand through a suspending call, which may return
 * null.
 */
package app.stop1984.core.credential

interface WindowsTargetOnlySyncAuthority {
    suspend fun current(): WindowsTargetOnlySyncAuthorityResult?
}
