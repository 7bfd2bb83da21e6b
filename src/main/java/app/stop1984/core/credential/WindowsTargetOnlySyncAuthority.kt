/*
 * Gives the current sync authority result on demand through a suspending call, which may return
 * null.
 */
package app.stop1984.core.credential

internal interface WindowsTargetOnlySyncAuthority {
    suspend fun current(): WindowsTargetOnlySyncAuthorityResult?
}
