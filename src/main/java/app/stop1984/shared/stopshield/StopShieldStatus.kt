/*
 * Bundles a verification result with optional details and an owner-approval link.
 */
package app.stop1984.shared.stopshield

/**
 * Статус StopShield: результат проверки, подробности и ссылка на
 * подтверждение владельцем.
 *
 * @property ownerApprovalUrl ссылка на подтверждение устройства; задана
 *  тогда и только тогда, когда [verification] ожидает владельца.
 */
data class StopShieldStatus(
    val verification: StopShieldVerification,
    val details: StopShieldDetails? = null,
    val ownerApprovalUrl: String? = null,
) {
    init {
        // Either both AwaitingOwner and a link are present or neither is; any other pairing makes
        // require throw IllegalArgumentException.
        require((verification == StopShieldVerification.AwaitingOwner) == (ownerApprovalUrl != null))
    }
}
