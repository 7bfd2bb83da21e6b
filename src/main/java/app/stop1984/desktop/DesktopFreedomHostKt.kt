package app.stop1984.desktop

import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.BackendRouteProvider
import app.stop1984.core.account.DeviceSessionAccountApi
import app.stop1984.core.account.HttpAccountApi
import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.HttpBootstrapApi
import app.stop1984.core.device.DesktopDeviceIdProvider
import app.stop1984.core.device.DesktopDeviceSessionProvider
import app.stop1984.core.device.DeviceIdProvider
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.ProfileCodec
import app.stop1984.core.profile.ProfileParseResult
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.logic.FreedomController
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs one refresh-and-stop pass first, then up to `attempts` rounds that each return early on
 * IDLE or else pause 250 ms and run another pass; the final status check decides the result. With
 * attempts = 0 the result is just whether that first pass left the status IDLE; with attempts = 3
 * the pauses total at most 750 ms.
 */
suspend fun disconnectVpnToIdle(
    status: () -> VpnConnectionStatus,
    refresh: suspend () -> Unit,
    requestDisconnect: suspend () -> Unit,
    pause: suspend (Long) -> Unit,
    attempts: Int,
): Boolean {
    // A negative count fails with IllegalArgumentException here instead of reaching repeat, which
    // would silently run zero times.
    require(attempts >= 0) { "attempts must be non-negative" }
    disconnectVpnToIdleRefreshAndStopIfNeeded(refresh, status, requestDisconnect)
    repeat(attempts) {
        if (status() == VpnConnectionStatus.IDLE) {
            return true
        }
        pause(250)
        disconnectVpnToIdleRefreshAndStopIfNeeded(refresh, status, requestDisconnect)
    }
    return status() == VpnConnectionStatus.IDLE
}

/**
 * CONNECTING, CONNECTED and ERROR need an explicit stop request; every other status is left alone.
 */
private fun shouldRequestDisconnect(status: VpnConnectionStatus): Boolean {
    return status == VpnConnectionStatus.CONNECTING ||
        status == VpnConnectionStatus.CONNECTED ||
        status == VpnConnectionStatus.ERROR
}

// Returns null when split tunneling is enabled but has nothing to split on.
private fun RoutingPolicy.withConfiguredSplit(
    enabled: Boolean,
    mode: SplitTunnelingMode,
): RoutingPolicy? {
    val updated = copy(enabled, mode)
    // A disabled split skips the rule check, so it never yields null.
    if (!enabled) return updated
    val rules = updated.activeRules
    // A policy with no apps or domains still counts as configured in DISALLOW mode when it
    // bypasses the local network. For example, enabled DISALLOW with empty rules and
    // bypassLocalNetwork true returns the policy, while the same rules in another mode return
    // null.
    val configured =
        rules.applications.isNotEmpty() ||
            rules.domains.isNotEmpty() ||
            (mode == SplitTunnelingMode.DISALLOW && updated.bypassLocalNetwork)
    return updated.takeIf { configured }
}

private suspend fun refreshAfterExternalHandoff(
    controller: FreedomController,
    controllerMutex: Mutex,
): Boolean {
    // The mutex is held only while refreshing, so other controller users are not blocked during
    // the waits. Success means temporary access is no longer available. There are at most four
    // rounds with a 3 s wait after each of the first three, so a run can wait up to 9 s before
    // returning false.
    repeat(4) { attempt ->
        controllerMutex.withLock {
            controller.refreshAccount(userInitiated = false)
            controller.refreshVpn()
        }
        if (!controller.state.temporaryAccess.available) return true
        if (attempt < 3) delay(3_000)
    }
    return false
}

private fun productionDeviceIdProvider(): DeviceIdProvider =
    DesktopDeviceIdProvider()

private fun desktopSessionAccountApi(): AccountApi =
    DeviceSessionAccountApi(
        desktopAccountApi(),
        DesktopDeviceSessionProvider(),
    )

private fun desktopBootstrapApi(): BootstrapApi {
    // This fallback URL is repeated in desktopAccountApi, so the two must be changed together.
    val activationBaseUrl = env("STOP1984_ACTIVATION_API_BASE_URL")
        ?: "https://backend.example/api/app/activation"
    return HttpBootstrapApi(
        activationBaseUrl,
        DesktopDiagnosticHttpTransport(),
        DesktopDeviceSessionProvider(),
        BackendRouteProvider(::desktopBackendRoute),
    )
}

private fun desktopAccountApi(): HttpAccountApi {
    val activationBaseUrl = env("STOP1984_ACTIVATION_API_BASE_URL")
        ?: "https://backend.example/api/app/activation"
    // The bot username goes in as configured, so a leading '@' is kept here, unlike in
    // desktopTelegramBotUrl.
    return HttpAccountApi(
        activationBaseUrl,
        DesktopDiagnosticHttpTransport(),
        BackendRouteProvider(::desktopBackendRoute),
        env("STOP1984_TELEGRAM_BOT_USERNAME")
            ?: "example_vpn_bot",
    )
}

/**
 * Returns the t.me link of the configured Telegram bot.
 */
internal fun desktopTelegramBotUrl(): String {
    val username = env("STOP1984_TELEGRAM_BOT_USERNAME")
        ?: "example_vpn_bot"
    // trimStart drops every leading '@', so "@@bot" becomes "bot".
    return "https://t.me/${username.trimStart('@')}"
}

fun desktopAppVersion(): String {
    // The environment variable wins, then the system property, with a blank property treated as
    // missing, then the development fallback.
    return env("STOP1984_APP_VERSION")
        ?: System.getProperty("stop1984.app.version")?.ifBlank { null }
        ?: "0.0.0-dev"
}

fun desktopBackendRoute(): BackendRoute {
    // Backend traffic goes through a SOCKS proxy only when a port is configured.
    val backendPort = env("STOP1984_BACKEND_SOCKS_PORT")?.toIntOrNull()
        ?: env("STOP1984_ENGINE_SOCKS_PORT")?.toIntOrNull()
        ?: return BackendRoute.Direct
    val host = env("STOP1984_BACKEND_SOCKS_HOST") ?: "127.0.0.1"
    val username = env("STOP1984_BACKEND_SOCKS_USER")
    val password = env("STOP1984_BACKEND_SOCKS_PASS")
    return BackendRoute.Socks(host, backendPort, username, password)
}

/**
 * A user id that is not an integer gives null instead of throwing.
 */
private fun accountUserIdFromEnv(): Long? = env("STOP1984_ACCOUNT_USER_ID")?.toLongOrNull()

private fun accountTokenFromEnv(): String? = env("STOP1984_ACCOUNT_TOKEN")

private fun readProfileFromEnv(): Result<Profile?> =
    runCatching {
        // An inline URI wins over the file path. Errors such as an unreadable file become a failed
        // Result through runCatching, while a URI that does not parse gives a successful null.
        val rawUri = env("STOP1984_PROFILE_URI")
            ?: env("STOP1984_PROFILE_URI_FILE")?.let { path ->
                Files.readString(Path.of(path)).trim()
            }
        if (rawUri == null) {
            null
        } else {
            when (val parsed = ProfileCodec.parseUri(rawUri)) {
                is ProfileParseResult.Success -> parsed.profile
                is ProfileParseResult.Error -> null
            }
        }
    }
