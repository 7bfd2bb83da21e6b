/*
 * Builds the desktop credential stack for one device and returns it as a DesktopPhase9Composition.
 * One IPC client, wrapped together with the account id lookup, feeds three brokers. HTTP APIs,
 * local stores and coordinators are layered on top of those brokers. A single diagnostic
 * transport, route provider and target-only mutex are shared across the coordinators. The rollout,
 * transition and target-intent stores are also read by the reset preflight. Enrollment advances
 * through the installation reset coordinator. Target-only sync derives its profile binding from
 * the active credential key.
 */
package app.stop1984.desktop

import app.stop1984.core.account.BackendRouteProvider
import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.credential.BrokerWindowsTargetOnlySyncAuthority
import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.CredentialEnrollmentCoordinator
import app.stop1984.core.credential.DesktopCredentialEnrollmentDigest
import app.stop1984.core.credential.DesktopCredentialEnrollmentTransactionStore
import app.stop1984.core.credential.DesktopExecutionCapabilitiesProvider
import app.stop1984.core.credential.DesktopInstallationResetStore
import app.stop1984.core.credential.DesktopManagedTransitionDigest
import app.stop1984.core.credential.DesktopManagedTransitionStore
import app.stop1984.core.credential.DesktopRolloutAdmissionDigest
import app.stop1984.core.credential.DesktopRolloutAdmissionTransactionStore
import app.stop1984.core.credential.DesktopTargetOnlyPrepareIntentStore
import app.stop1984.core.credential.HttpCredentialEnrollmentApi
import app.stop1984.core.credential.HttpManagedDeliveryApi
import app.stop1984.core.credential.HttpManagedProfilesApi
import app.stop1984.core.credential.HttpRolloutAdmissionApi
import app.stop1984.core.credential.HttpTargetOnlyManagedProfilesApi
import app.stop1984.core.credential.InstallationResetBroker
import app.stop1984.core.credential.InstallationResetClientPreflight
import app.stop1984.core.credential.InstallationResetStore
import app.stop1984.core.credential.ManagedProfilesBinding
import app.stop1984.core.credential.RolloutAdmissionCoordinator
import app.stop1984.core.credential.SecureCredentialEnrollmentIdGenerator
import app.stop1984.core.credential.SecureManagedTransitionIdGenerator
import app.stop1984.core.credential.SecureRolloutAdmissionIdGenerator
import app.stop1984.core.credential.SecureTargetOnlyFreshnessIdGenerator
import app.stop1984.core.credential.WindowsCredentialReadinessResult
import app.stop1984.core.credential.WindowsEnrollmentCapabilitySource
import app.stop1984.core.credential.WindowsInstallationResetCoordinator
import app.stop1984.core.credential.WindowsManagedTransitionCoordinator
import app.stop1984.core.credential.WindowsManagedTransitionState
import app.stop1984.core.credential.WindowsTargetOnlyDeliveryCoordinator
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.credential.WindowsTargetOnlyPrepareCoordinator
import app.stop1984.core.device.DesktopDeviceSessionProvider
import app.stop1984.core.ipc.IpcV3Recovery
import app.stop1984.core.ipc.IpcV3ResponseData.CredentialKeyInventory

import kotlinx.serialization.json.JsonObject

import kotlin.time.Clock

/**
 * The default credentials source is a bound reference to a DesktopDeviceSessionProvider created
 * for this call. When clientPreflight is null, a preflight is built below from this composition's
 * own stores.
 */
internal fun desktopPhase9W1Coordinator(
    activationApiBaseUrl: String,
    deviceId: String,
    accountId: () -> Long?,
    ipcClient: DesktopVpnServiceV3Client = WindowsVpnServiceV3PipeClient(),
    resetStore: InstallationResetStore = DesktopInstallationResetStore(),
    credentials: () -> DeviceSessionCredentials = DesktopDeviceSessionProvider()::getCredentials,
    clientPreflight: InstallationResetClientPreflight? = null,
): DesktopPhase9Composition {
    // Every HTTP API below shares this one transport and this one route provider.
    val diagnosticTransport = DesktopDiagnosticHttpTransport()
    // The lambda calls desktopBackendRoute() each time a route is asked for, so the route is not
    // fixed when the composition is built.
    val routeProvider = BackendRouteProvider { desktopBackendRoute() }
    // The credential-key, rollout and managed-transition brokers all sit on this single wrapped
    // client. The rollout broker is also given accountId directly.
    val accountScopedClient =
        AccountScopedDesktopVpnServiceV3Client(delegate = ipcClient, accountId = accountId)
    val credentialKeyBroker = DesktopCredentialKeyBroker(accountScopedClient)
    val rolloutBroker = DesktopRolloutAdmissionBroker(accountScopedClient, accountId)
    val managedTransitionBroker = DesktopManagedTransitionBroker(accountScopedClient)
    // This single mutex instance is handed to the reset, prepare and delivery coordinators, so all
    // three share one lock object.
    val targetOnlyMutex = WindowsTargetOnlyOrchestrationMutex()
    // The preflight and the coordinators below share these store instances, so the preflight reads
    // the same state the coordinators write.
    val enrollmentStore = DesktopCredentialEnrollmentTransactionStore()
    val rolloutStore = DesktopRolloutAdmissionTransactionStore()
    val transitionStore = DesktopManagedTransitionStore()
    val targetIntentStore = DesktopTargetOnlyPrepareIntentStore()
    // hasPendingCredentialWork reads the stores on every call. It is true when a rollout admission
    // is pending, when a target-only prepare intent exists, or when the transition state is not
    // equal to a default WindowsManagedTransitionState().
    val preflight = clientPreflight ?: InstallationResetClientPreflight(
        enrollmentStore = enrollmentStore,
        otherWorkPending = {
            rolloutStore.load().pending != null ||
                targetIntentStore.load() != null ||
                transitionStore.load() != WindowsManagedTransitionState()
        },
    )
    // The reset coordinator and the enrollment coordinator use this same enrollment API instance.
    val enrollmentApi = HttpCredentialEnrollmentApi(activationApiBaseUrl, diagnosticTransport, routeProvider)
    val installationResetCoordinator = WindowsInstallationResetCoordinator(
        store = resetStore,
        broker = object : InstallationResetBroker {
            // A non-success reset readiness is passed through unchanged. A success is checked by
            // the preflight. If the preflight returns a refusal code, the success becomes a
            // non-retryable Rejected with CONTACT_SUPPORT recovery. For example, a refusal code R
            // yields Rejected(R, false, CONTACT_SUPPORT), and no refusal returns the original
            // success.
            override suspend fun readiness() = credentialKeyBroker.resetReadiness().let { result ->
                if (result !is CredentialBrokerResult.Success) {
                    result
                } else {
                    preflight.refusal(result.value)?.let { refusal ->
                        CredentialBrokerResult.Rejected(
                            code = refusal,
                            retryable = false,
                            recovery = IpcV3Recovery.CONTACT_SUPPORT,
                        )
                    } ?: result
                }
            }

            // Applying a receipt and reading inventory go straight to the credential-key broker,
            // with no preflight check.
            override suspend fun apply(receipt: JsonObject) =
                credentialKeyBroker.resetInstallation(receipt)

            override suspend fun inventory() = credentialKeyBroker.status()
        },
        http = enrollmentApi,
        accountId = accountId,
        credentials = credentials,
        digest = DesktopCredentialEnrollmentDigest,
        idGenerator = SecureCredentialEnrollmentIdGenerator(),
        clock = Clock.System::now,
        mutex = targetOnlyMutex,
    )
    // The rollout coordinator is built first because the enrollment capability source, the managed
    // coordinator and the delivery coordinator all take it.
    val rolloutCoordinator = RolloutAdmissionCoordinator(
        api = HttpRolloutAdmissionApi(activationApiBaseUrl, diagnosticTransport, routeProvider),
        broker = rolloutBroker,
        transactionStore = rolloutStore,
        credentials = credentials,
        digest = DesktopRolloutAdmissionDigest,
        idGenerator = SecureRolloutAdmissionIdGenerator(),
        clock = Clock.System::now,
    )
    // Each enrollment origin is looked up from the reset coordinator for the selected device id at
    // the moment it is needed.
    val enrollmentCoordinator = CredentialEnrollmentCoordinator(
        api = enrollmentApi,
        broker = credentialKeyBroker,
        transactionStore = enrollmentStore,
        credentials = credentials,
        digest = DesktopCredentialEnrollmentDigest,
        idGenerator = SecureCredentialEnrollmentIdGenerator(),
        clock = Clock.System::now,
        capabilitySource = WindowsEnrollmentCapabilitySource(
            rolloutAdmission = rolloutCoordinator,
            keyBroker = credentialKeyBroker,
        ),
        resetOrigin = { selectedDeviceId ->
            installationResetCoordinator.originFor(selectedDeviceId)
        },
    )
    // The managed coordinator combines admission, enrollment, the credential-key broker, the
    // profile and delivery APIs and the transition store. It gets its own HttpManagedDeliveryApi
    // instance.
    val managedCoordinator = WindowsManagedTransitionCoordinator(
        rolloutAdmission = rolloutCoordinator,
        enrollment = enrollmentCoordinator,
        keyBroker = credentialKeyBroker,
        profilesApi = HttpManagedProfilesApi(
            activationApiBaseUrl = activationApiBaseUrl,
            httpTransport = diagnosticTransport,
            executionCapabilitiesProvider = DesktopExecutionCapabilitiesProvider,
            tunnelRouteProvider = routeProvider,
        ),
        deliveryApi = HttpManagedDeliveryApi(activationApiBaseUrl, diagnosticTransport, routeProvider),
        transitionBroker = managedTransitionBroker,
        store = transitionStore,
        credentials = credentials,
        digest = DesktopManagedTransitionDigest,
        idGenerator = SecureManagedTransitionIdGenerator(),
    )
    // This delivery API instance is shared by the prepare coordinator and the delivery
    // coordinator. It is separate from the one the managed coordinator uses.
    val targetOnlyPrepareHttpApi = HttpManagedDeliveryApi(activationApiBaseUrl, diagnosticTransport, routeProvider)
    // managedTransitionBroker serves here as both the authority broker and the capabilities
    // source.
    val targetOnlyPrepareCoordinator = WindowsTargetOnlyPrepareCoordinator(
        store = targetIntentStore,
        api = targetOnlyPrepareHttpApi,
        authorityBroker = managedTransitionBroker,
        credentials = credentials,
        idGenerator = SecureManagedTransitionIdGenerator(),
        digest = DesktopManagedTransitionDigest,
        clock = Clock.System::now,
        capabilities = managedTransitionBroker,
        orchestrationMutex = targetOnlyMutex,
    )
    // Only the target-only profiles API receives this freshness id generator.
    val targetOnlyFreshnessIdGenerator = SecureTargetOnlyFreshnessIdGenerator()
    // connectionClearance is a reference to the reset coordinator's allowsConnection. It is
    // checked each time the delivery coordinator calls it, not once at build time.
    val targetOnlyDeliveryCoordinator = WindowsTargetOnlyDeliveryCoordinator(
        rolloutAdmission = rolloutCoordinator,
        keyBroker = credentialKeyBroker,
        prepareCoordinator = targetOnlyPrepareCoordinator,
        intentStore = targetIntentStore,
        profilesApi = HttpTargetOnlyManagedProfilesApi(
            apiBaseUrl = activationApiBaseUrl,
            transport = diagnosticTransport,
            idGenerator = targetOnlyFreshnessIdGenerator,
            managedDigest = DesktopManagedTransitionDigest,
            executionCapabilitiesProvider = managedTransitionBroker,
            routeProvider = routeProvider,
        ),
        deliveryApi = targetOnlyPrepareHttpApi,
        targetBroker = managedTransitionBroker,
        credentials = credentials,
        idGenerator = SecureManagedTransitionIdGenerator(),
        digest = DesktopManagedTransitionDigest,
        clock = Clock.System::now,
        orchestrationMutex = targetOnlyMutex,
        operationsAllowed = installationResetCoordinator::allowsConnection,
    )
    // A suspend lambda that re-reads key status on every call. It returns null when no active key
    // exists and throws on any other failure.
    val targetOnlyBinding: suspend () -> ManagedProfilesBinding? = binding@{
        // If the reset coordinator does not allow connection, this throws IllegalArgumentException
        // before the broker is queried.
        require(installationResetCoordinator.allowsConnection())
        when (val result = credentialKeyBroker.status()) {
            is CredentialBrokerResult.Success -> {
                // The active key comes from ActiveOnly or ActiveAndPending. Absent and PendingOnly
                // inventories make the lambda return null instead of throwing.
                val active =
                    when (val inventory = result.value) {
                        is CredentialKeyInventory.ActiveOnly -> inventory.activeKey
                        is CredentialKeyInventory.ActiveAndPending -> inventory.activeKey
                        is CredentialKeyInventory.Absent,
                        is CredentialKeyInventory.PendingOnly -> null
                    } ?: return@binding null
                // The active key must belong to this composition's deviceId and carry the literal
                // state "active". For example, a key for another device throws
                // IllegalArgumentException.
                require(active.deviceId == deviceId && active.state == "active")
                // The binding copies only identity fields from the active key: device,
                // account-device binding, lineage, installation and key id.
                ManagedProfilesBinding(
                    deviceId = active.deviceId,
                    accountDeviceBindingId = active.accountDeviceBindingId,
                    installationLineageId = active.installationLineageId,
                    installationId = active.installationId,
                    keyId = active.keyId,
                )
            }
            is CredentialBrokerResult.Rejected ->
                error("LocalSystem rejected credential-key status")
            // Broker failures throw IllegalStateException. This differs from a missing active key,
            // which yields null.
            CredentialBrokerResult.Unavailable -> error("LocalSystem credential-key status is unavailable")
            CredentialBrokerResult.InvalidResponse -> error("LocalSystem credential-key status is invalid")
        }
    }
    // The sync authority calls the binding lambda and the transition broker. Any exception thrown
    // by the lambda propagates into its calls.
    val targetOnlyAuthority = BrokerWindowsTargetOnlySyncAuthority(
        binding = targetOnlyBinding,
        broker = managedTransitionBroker,
    )
    // The brokers, the mutex and the reset coordinator are exposed on the composition alongside
    // the coordinators that use them. Callers therefore reach the same shared instances.
    return DesktopPhase9Composition(
        enrollmentCoordinator = object : DesktopPhase9EnrollmentAdvance {
            // Enrollment advancement is passed as a block to the reset coordinator's
            // advanceEnrollment rather than invoked directly.
            override suspend fun advanceEnrollment(
                selectedDeviceId: String,
            ): WindowsCredentialReadinessResult =
                installationResetCoordinator.advanceEnrollment {
                    // The selected device id is captured from the outer call and handed to the
                    // managed coordinator inside that block.
                    managedCoordinator.advanceEnrollment(selectedDeviceId)
                }
        },
        targetDeliveryCoordinator = targetOnlyDeliveryCoordinator,
        targetSyncAuthority = targetOnlyAuthority,
        keyBroker = credentialKeyBroker,
        targetBroker = managedTransitionBroker,
        orchestrationMutex = targetOnlyMutex,
        installationReset = installationResetCoordinator,
    )
}
