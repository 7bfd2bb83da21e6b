/*
 * Serializes delivery-advance and rollback-offer requests behind a shared orchestration mutex, so
 * the two entry points never run at the same time on one coordinator. Each entry point checks
 * operationsAllowed while holding the lock, then does its work. Blocked operations and unexpected
 * exceptions become a Failed result or null instead of being thrown. Coroutine cancellation is
 * rethrown so it still propagates. The rollback offer chains the active binding, the target
 * broker's status and the stored prepare intent, and stops with null when any step yields nothing.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import java.util.concurrent.CancellationException
import kotlin.time.Instant

class WindowsTargetOnlyDeliveryCoordinator(
    private val rolloutAdmission: RolloutAdmissionAdvance,
    private val keyBroker: CredentialKeyBroker,
    private val prepareCoordinator: WindowsTargetOnlyPrepareCoordinator,
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val profilesApi: TargetOnlyManagedProfilesApi,
    private val deliveryApi: TargetOnlyManagedDeliveryApi,
    private val targetBroker: ManagedTargetBroker,
    private val credentials: () -> DeviceSessionCredentials,
    private val idGenerator: ManagedTransitionIdGenerator,
    private val digest: ManagedTransitionDigest,
    private val clock: () -> Instant,
    private val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex,
    private val log: (String) -> Unit = {},
    private val operationsAllowed: () -> Boolean = { true },
) : WindowsTargetOnlyConnector {
    @Suppress("TooGenericExceptionCaught")
    suspend fun advance(deviceId: String): WindowsTargetOnlyDeliveryResult = orchestrationMutex.withLock {
        try {
            // The check runs after the lock is acquired, so a reset that began while this caller
            // waited for the mutex is still seen.
            if (!operationsAllowed()) {
                return@withLock WindowsTargetOnlyDeliveryResult.Failed(
                    "installation_reset",
                    "INSTALLATION_RESET_IN_PROGRESS",
                )
            }
            advanceLocked(deviceId)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            WindowsTargetOnlyDeliveryResult.Failed(
                "target_only",
                "LOCAL_STATE_INVALID",
            )
        }
    }

    /**
     * Returns a rollback offer built from the target-broker status of the active binding,
     * or null when operations are blocked, no binding is active or the status is unavailable.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun rollbackOffer(deviceId: String): WindowsTargetOnlyRollbackOffer? =
        orchestrationMutex.withLock {
            try {
                if (!operationsAllowed()) return@withLock null
                // Any activeBinding result that is not Active ends the offer with null.
                val binding = (activeBinding(deviceId) as? ActiveBindingResult.Active)?.binding
                    ?: return@withLock null
                // A broker result other than Success, or a null value, also yields no offer.
                val status = (targetBroker.status(binding) as? CredentialBrokerResult.Success)?.value
                    ?: return@withLock null
                val prepareIntent = intentStore.load()
                offerFor(binding, status, prepareIntent)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                null
            }
        }

    private var reconciledAbsentAuthorityDigest: String? = null
    private var connectedEvidence: PreparedConnectEvidence? = null

    private companion object {
        const val INVALID_DEVICE_SESSION = "INVALID_DEVICE_SESSION"
        const val AUTHORITY_ABSENT = "MANAGED_TARGET_AUTHORITY_ABSENT"
        val LEGACY_AUTHORITY_STATES = setOf("rolled_back", "recovered")
    }
}
