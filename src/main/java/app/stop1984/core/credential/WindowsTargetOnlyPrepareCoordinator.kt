/*
 * Drives the single pending prepare step for target-only managed delivery. It loads or creates one
 * persisted intent tied to the current binding and device auth, sends its request to the delivery
 * API, and stores the returned receipt on that intent. All work runs under the orchestration
 * mutex: advance takes the lock, and advanceLocked expects it to be held already. Whenever the
 * intent is dropped (saved as null), the result is RetrySoon so that the next call builds a fresh
 * one. Once a stored receipt is past its expiry grace, the authority broker decides whether it is
 * kept or retired.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class WindowsTargetOnlyPrepareCoordinator(
    private val store: WindowsTargetOnlyPrepareIntentStore,
    private val api: TargetOnlyManagedDeliveryApi,
    private val authorityBroker: ManagedTargetAuthorityBroker,
    private val credentials: () -> DeviceSessionCredentials?,
    private val idGenerator: ManagedTransitionIdGenerator,
    private val digest: ManagedTransitionDigest,
    private val clock: () -> Instant,
    private val capabilities: TargetOnlyExecutionCapabilitiesProvider,
    private val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex =
        WindowsTargetOnlyOrchestrationMutex(),
    private val log: (String) -> Unit = {},
) {
    // Serializes callers so that two advances never interleave their load, API call and save on
    // the shared store.
    suspend fun advance(binding: ManagedProfilesBinding): WindowsTargetOnlyPrepareResult =
        orchestrationMutex.withLock {
            advanceLocked(binding)
        }

    // Does not take the mutex itself, so it must only run while the caller already holds it.
    internal suspend fun advanceLocked(binding: ManagedProfilesBinding): WindowsTargetOnlyPrepareResult {
        // A null load means there is no pending intent. A load that throws is reported as invalid
        // local state rather than retried.
        val existing = runCatching { store.load() }.getOrElse {
            return WindowsTargetOnlyPrepareResult.Failed("prepare_store", "LOCAL_STATE_INVALID")
        }
        // An intent saved for a different binding is never reused. It is cleared, and the next
        // call starts over for the new binding.
        if (existing != null && existing.binding != binding) {
            return retireIntent("SUPERSEDED_BINDING", "pending intent belonged to a superseded binding")
        }
        // An exception from reading credentials or building the auth becomes a retryable session
        // error, and nothing is written.
        val auth = runCatching {
            CredentialDeviceAuth(binding.deviceId, requireNotNull(credentials()))
        }.getOrElse {
            return WindowsTargetOnlyPrepareResult.Retryable("prepare", "DEVICE_SESSION_UNAVAILABLE")
        }
        // A new intent is built only when none is stored. An existing intent keeps its original
        // request and request id, even if capabilities or credentials have since changed.
        val intent = existing ?: run {
            val executionCapabilities = runCatching {
                capabilities.current()
            }.getOrElse {
                // Cancellation is rethrown so that it is not turned into a Retryable result.
                if (it is CancellationException) throw it
                return WindowsTargetOnlyPrepareResult.Retryable("execution_capabilities", "SERVICE_UNAVAILABLE")
            }
            TargetOnlyPrepareIntent(
                binding = binding,
                createdAt = clock(),
                request = TargetOnlyManagedPrepareRequest.create(
                    auth = auth,
                    idempotencyKey = idGenerator.nextRequestId(),
                    executionCapabilities = executionCapabilities,
                    digest = digest,
                ),
            ).also { created ->
                runCatching { this.store.save(created) }.getOrElse {
                    // The intent is saved before the API call, so a later advance resends the same
                    // stored request instead of generating a new id.
                    return WindowsTargetOnlyPrepareResult.Failed(
                        "prepare_store",
                        "LOCAL_STATE_WRITE_FAILED",
                    )
                }
            }
        }
        // Example: with expiresAt at 12:00:00 and the 60-second grace, the receipt is returned
        // unchanged until 12:01:00. From then on, the broker is asked.
        intent.prepared?.let { prepared ->
            // A stored receipt is reused until the grace period after its expiry has passed.
            return if (
                clock() < prepared.expiresAt + PREPARE_EXPIRY_GRACE_SECONDS.seconds
            ) {
                WindowsTargetOnlyPrepareResult.Prepared(prepared)
            } else {
                intent.retireExpiredNeverStaged(prepared)
            }
        }
        return when (val result = api.prepareExact(intent.request)) {
            is ManagedDeliveryHttpResult.Success -> {
                val updated = intent.withPrepared(result.value)
                runCatching { this.store.save(updated) }.getOrElse {
                    return WindowsTargetOnlyPrepareResult.Failed(
                        "prepare_store",
                        "LOCAL_STATE_WRITE_FAILED",
                    )
                }
                // withPrepared is expected to set prepared; requireNotNull throws if it does not.
                WindowsTargetOnlyPrepareResult.Prepared(requireNotNull(updated.prepared))
            }
            is ManagedDeliveryHttpResult.Rejected ->
                if (
                    result.code == INVALID_DEVICE_SESSION &&
                    !intent.request.hasExactDeviceAuth(auth)
                ) {
                    // The server rejected the session, and the stored request was built with auth
                    // other than the current one. The old intent is dropped so the next call
                    // rebuilds it with the current auth. If the auth matches, the code falls
                    // through to the normal retryable or failed mapping.
                    runCatching { this.store.save(null) }.getOrElse {
                        return WindowsTargetOnlyPrepareResult.Failed(
                            "prepare_store",
                            "LOCAL_STATE_WRITE_FAILED",
                        )
                    }
                    log("pending intent carried a superseded device session")
                    WindowsTargetOnlyPrepareResult.RetrySoon("SUPERSEDED_DEVICE_SESSION")
                } else {
                    when {
                        result.retryable -> WindowsTargetOnlyPrepareResult.Retryable("prepare", result.code)
                        else -> WindowsTargetOnlyPrepareResult.Failed("prepare", result.code)
                    }
                }
            // Only an unreachable server is retryable here. A malformed response is a hard
            // failure.
            ManagedDeliveryHttpResult.Unreachable ->
                WindowsTargetOnlyPrepareResult.Retryable("prepare", "NETWORK_UNAVAILABLE")
            ManagedDeliveryHttpResult.InvalidResponse ->
                WindowsTargetOnlyPrepareResult.Failed("prepare", "INVALID_RESPONSE")
        }
    }

    // An authority-absent rejection is treated like an absent state. Prepared or enforced states
    // keep the receipt only if they match it; any other state retires the intent.
    private suspend fun TargetOnlyPrepareIntent.retireExpiredNeverStaged(
        prepared: TargetOnlyPrepareReceipt,
    ): WindowsTargetOnlyPrepareResult =
        when (val status = authorityBroker.status(binding)) {
            is CredentialBrokerResult.Rejected ->
                if (status.code == MANAGED_TARGET_AUTHORITY_ABSENT) {
                    WindowsTargetOnlyPrepareResult.NeedsReconciliation
                } else if (status.retryable) {
                    WindowsTargetOnlyPrepareResult.Retryable("authority_status", status.code)
                } else {
                    WindowsTargetOnlyPrepareResult.Failed("authority_status", status.code)
                }
            is CredentialBrokerResult.Success ->
                when {
                    status.value.authorityState == "absent" ->
                        WindowsTargetOnlyPrepareResult.NeedsReconciliation
                    status.value.authorityState == "prepared" &&
                        status.value.matchesPreparedReceipt(prepared) ->
                        WindowsTargetOnlyPrepareResult.Prepared(prepared)
                    status.value.authorityState == "enforced" &&
                        status.value.matchesPreparedReceipt(prepared) ->
                        WindowsTargetOnlyPrepareResult.Enforced(status.value)
                    else ->
                        retireIntent(
                            "EXPIRED_NEVER_STAGED_PREPARE",
                            "pending prepare intent expired before its bundle was staged",
                        )
                }
            CredentialBrokerResult.Unavailable ->
                WindowsTargetOnlyPrepareResult.Retryable("authority_status", "SERVICE_UNAVAILABLE")
            CredentialBrokerResult.InvalidResponse ->
                WindowsTargetOnlyPrepareResult.Failed("authority_status", "INVALID_RESPONSE")
        }

    // If clearing the store fails, the old intent stays and nothing is logged. A failure is
    // returned instead of RetrySoon.
    private fun retireIntent(
        code: String,
        message: String,
    ): WindowsTargetOnlyPrepareResult {
        runCatching { store.save(null) }.getOrElse {
            return WindowsTargetOnlyPrepareResult.Failed("prepare_store", "LOCAL_STATE_WRITE_FAILED")
        }
        log(message)
        return WindowsTargetOnlyPrepareResult.RetrySoon(code)
    }

    private companion object {
        const val INVALID_DEVICE_SESSION = "INVALID_DEVICE_SESSION"
        const val MANAGED_TARGET_AUTHORITY_ABSENT = "MANAGED_TARGET_AUTHORITY_ABSENT"
        /**
         * Counted in seconds and added to the receipt's expiresAt before it is compared with the
         * clock.
         */
        const val PREPARE_EXPIRY_GRACE_SECONDS = 60
    }
}
