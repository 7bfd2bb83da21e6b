/*
 * In-memory fakes of the interfaces the shared controllers call (VPN, account and bootstrap APIs,
 * repository), used by the tests in this folder.
 */
package app.stop1984.shared.logic

import app.stop1984.core.access.AccountRole
import app.stop1984.core.access.ClientCapabilities
import app.stop1984.core.access.ClientCapabilitiesPayload
import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.AccountDeviceRequest
import app.stop1984.core.account.AccountFetchResult
import app.stop1984.core.account.AccountMutationResult
import app.stop1984.core.account.AccountRequest
import app.stop1984.core.account.AccountSummary
import app.stop1984.core.account.DeviceLinkStartRequest
import app.stop1984.core.account.DeviceLinkStartResult
import app.stop1984.core.account.ProfileCredentialSource
import app.stop1984.core.account.ProfilesSyncRequest
import app.stop1984.core.account.ProfilesSyncResult
import app.stop1984.core.account.SubscriptionSummary
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.BootstrapDeviceRequest
import app.stop1984.core.bootstrap.BootstrapRegisterResult
import app.stop1984.core.bootstrap.BootstrapTemporaryResult
import app.stop1984.core.bootstrap.PairingStartResult
import app.stop1984.core.bootstrap.PairingStatusRequest
import app.stop1984.core.bootstrap.PairingStatusResult
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.pairing.PairingPresentation
import app.stop1984.core.pairing.PairingStatus
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState
import java.util.Base64
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours

/**
 * The device id the rig reports, and the one profileUri binds to by default.
 */
const val DEVICE = "device-1"

/** A profile URI in ProfileCodec's slot format, bound to [device]. */
fun profileUri(type: String, name: String, device: String = DEVICE): String {
    // Thirty-six empty slots joined with newlines; only the first three and the last are filled,
    // and the text is Base64url-encoded without padding after the scheme prefix.
    val slots = Array(36) { "" }
    slots[0] = "34"; slots[1] = type; slots[2] = name; slots[35] = device
    return "stop1984://" + Base64.getUrlEncoder().withoutPadding().encodeToString(slots.joinToString("\n").encodeToByteArray())
}

/**
 * Records start and stop calls in order and answers refresh from its own fields, so tests can
 * script outcomes by setting them.
 */
class FakeVpn : VpnController {
    val calls = mutableListOf<String>()
    var status = VpnConnectionStatus.IDLE
    var session = 0L
    var rxBytes = 0L
    /**
     * Each start while this is positive fails and decrements it; with 2, the first two starts fail
     * and the third connects.
     */
    var failStarts = 0

    override suspend fun start(): VpnControllerResult {
        calls += "start"
        if (failStarts > 0) { failStarts--; return VpnControllerResult.Failed("start failed") }
        status = VpnConnectionStatus.CONNECTED
        // Every successful start opens a new traffic session and zeroes the received byte count.
        session++
        rxBytes = 0L
        return VpnControllerResult.Success
    }

    override suspend fun stop(): VpnControllerResult {
        calls += "stop"
        status = VpnConnectionStatus.IDLE
        return VpnControllerResult.Success
    }

    /**
     * A session id and engine name are reported only while CONNECTED; any other status gives an
     * empty engine and a null session.
     */
    override suspend fun refresh() = VpnControllerState(
        status = status,
        activeEngine = if (status == VpnConnectionStatus.CONNECTED) "sing-box" else "",
        trafficSessionId = session.takeIf { status == VpnConnectionStatus.CONNECTED },
        rxBytes = rxBytes,
    )
}

/**
 * Both results start Unbound; tests assign them directly or call bindPaid.
 */
class FakeAccountApi : AccountApi {
    var account: AccountFetchResult = AccountFetchResult.Unbound
    var profiles: ProfilesSyncResult = ProfilesSyncResult.Unbound

    /**
     * The request is ignored and the stored result returned, so every call sees the latest
     * assignment.
     */
    override suspend fun fetchAccount(request: AccountRequest) = account
    override suspend fun syncProfiles(request: ProfilesSyncRequest) = profiles
    override suspend fun startDeviceLink(request: DeviceLinkStartRequest): DeviceLinkStartResult =
        DeviceLinkStartResult.Success("CODE", "https://t.me/bot?start=CODE")
    override suspend fun logout(request: AccountDeviceRequest): AccountMutationResult = AccountMutationResult.Success

    /** Binds the device to a paid account with one managed NaiveProxy profile (test-only billing). */
    fun bindPaid() {
        // The capability window opens now and closes an hour later, so it is current during a
        // test.
        val now = Clock.System.now()
        val subscription = SubscriptionSummary(status = "active", planName = "Pro", message = "")
        account = AccountFetchResult.Success(
            AccountSummary(
                telegramUserId = 7L, displayName = "User", handle = "user", subscription = subscription,
                devices = emptyList(), profilesCount = 1, renewUrl = "", initials = "U",
                deviceSessionEnrolled = true, selectedLocation = "",
                clientCapabilities = ClientCapabilitiesPayload.Known(
                    ClientCapabilities(1, AccountRole.PRO, now, now + 1.hours, now + 1.hours,
                        true, false, false, true, false, false, false),
                ),
            ),
        )
        // One managed profile bound to DEVICE, with LEGACY_PLAINTEXT as its source and as the
        // result-level source.
        profiles = ProfilesSyncResult.Success(
            profiles = listOf(
                SyncedProfile("Naive", profileUri("naive", "Naive"), "2026-01-01T00:00:00Z",
                    credentialSource = ProfileCredentialSource.LEGACY_PLAINTEXT,
                    managedLabel = "naive-1"),
            ),
            subscription = subscription,
            minAppVersion = null,
            credentialSource = ProfileCredentialSource.LEGACY_PLAINTEXT,
        )
    }
}

class FakeBootstrapApi : BootstrapApi {
    /**
     * Starts Unreachable; tests may set it, and cancelPairing returns the same value.
     */
    var status: PairingStatusResult = PairingStatusResult.Unreachable
    val pairing = PairingPresentation("p1", PairingStatus.Pending, "ABC123", "qr", "https://t.me/bot?start=p1", "2026-01-01T00:10:00Z", 3)

    override suspend fun register(request: BootstrapDeviceRequest) = BootstrapRegisterResult.Success(true)
    /**
     * The temporary profile is bound to the id in the request rather than to DEVICE.
     */
    override suspend fun exchangeTemporary(request: BootstrapDeviceRequest): BootstrapTemporaryResult =
        BootstrapTemporaryResult.Success(profileUri("trusttunnel", "Temporary access", request.deviceId))
    override suspend fun startPairing(request: BootstrapDeviceRequest) = PairingStartResult.Success(pairing)
    override suspend fun pairingStatus(request: PairingStatusRequest) = status
    override suspend fun cancelPairing(request: PairingStatusRequest) = status
}

/**
 * Holds one immutable snapshot and replaces it with a copy on every save, so load always returns
 * the latest state.
 */
class MemoryRepository(var snapshot: FreedomRepositorySnapshot = FreedomRepositorySnapshot()) : FreedomRepository {
    override suspend fun load() = snapshot
    override suspend fun saveSession(session: FreedomAccountSession) { snapshot = snapshot.copy(session = session) }
    override suspend fun saveManagedProfiles(profiles: List<SyncedProfile>, selectedProfileUri: String?) {
        snapshot = snapshot.copy(managedProfiles = profiles, selectedProfileUri = selectedProfileUri)
    }
    override suspend fun saveProfileRoutingOverride(profileLabel: String, profileOverride: ProfileRoutingOverride?) {
        // The label's entry is removed first and added back only when the override is non-null, so
        // saving null deletes it.
        snapshot = snapshot.copy(profileRoutingOverrides = snapshot.profileRoutingOverrides - profileLabel +
            listOfNotNull(profileOverride?.let { profileLabel to it }))
    }
    override suspend fun saveTemporaryAccess(access: FreedomTemporaryAccess?) { snapshot = snapshot.copy(temporaryAccess = access) }
    override suspend fun saveManagedHandover(handover: FreedomManagedHandover?) { snapshot = snapshot.copy(managedHandover = handover) }
    override suspend fun completeManagedHandover() {
        // Finishing a handover clears temporary access and the handover, and replaces onboarding
        // with a completed snapshot whose other fields take their defaults.
        snapshot = snapshot.copy(temporaryAccess = null, managedHandover = null, onboarding = FreedomOnboardingSnapshot(completed = true))
    }
    /**
     * The parameter shadows the property, so the property is reached through this.
     */
    override suspend fun saveOnboarding(snapshot: FreedomOnboardingSnapshot) { this.snapshot = this.snapshot.copy(onboarding = snapshot) }
    override suspend fun clearAccountAndManagedProfiles() {
        // Only the session, profiles and selection are reset; overrides, temporary access,
        // onboarding and handover are kept.
        snapshot = snapshot.copy(session = FreedomAccountSession(), managedProfiles = emptyList(), selectedProfileUri = null)
    }
}

/** The controller joined as the desktop joins it, over the fakes. */
class Rig(
    initialProfile: app.stop1984.core.profile.Profile? = null,
    accountApi: AccountApi = FakeAccountApi(),
    val bootstrapApi: BootstrapApi = FakeBootstrapApi(),
    vpnController: VpnController? = null,
    orchestrationMutex: WindowsTargetOnlyOrchestrationMutex = WindowsTargetOnlyOrchestrationMutex(),
) {
    /**
     * Always created; the controller uses it only when no vpnController is passed.
     */
    val vpn = FakeVpn()
    /**
     * Points at accountApi only when that is a FakeAccountApi; any other api leaves this a
     * separate fake that the controller never calls.
     */
    val account = accountApi as? FakeAccountApi ?: FakeAccountApi()
    /**
     * A getter that casts on each read, so it throws ClassCastException when another BootstrapApi
     * was passed.
     */
    val bootstrap get() = bootstrapApi as FakeBootstrapApi
    val repository = MemoryRepository()
    /**
     * Read through currentMonth on each call, so a test can move the month mid-run.
     */
    var month = "2026-01"
    val metadata = object : DeviceMetadataProvider {
        override val deviceMetadata = DeviceMetadata("windows", "PC", "1.0")
    }
    /**
     * Wires in the fakes, with managed profiles always supported, a preflight that returns null,
     * no target authority broker, and managed target connections always allowed.
     */
    val controller = FreedomController(
        accountApi = accountApi,
        bootstrapApi = bootstrapApi,
        vpnController = vpnController ?: vpn,
        deviceIdProvider = { DEVICE },
        deviceMetadataProvider = metadata,
        repository = repository,
        telegramBotUrl = "https://t.me/bot",
        currentMonth = { month },
        accountSession = FreedomAccountSession(),
        initialManualProfile = initialProfile,
        isManagedProfileSupported = { true },
        managedProfilePreflight = { null },
        targetAuthorityBroker = null,
        managedTargetOrchestrationMutex = orchestrationMutex,
        allowsManagedTargetConnection = { true },
    )
}
