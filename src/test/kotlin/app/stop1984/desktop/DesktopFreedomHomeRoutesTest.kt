/*
 * Drives the Compose desktop home screen with no display and no VPN service. Dependencies that
 * must stay idle are dynamic proxies that fail on any call. The repository is built through its
 * non-public constructor in a temporary folder, and the VPN client fails every request. The test
 * holds some of the mutable states passed into DesktopFreedomHome, changes them, and checks both
 * the texts rendered and the values the buttons write back. A second test invokes
 * DesktopFreedomInstallUpdate directly to check a refused install.
 */
package app.stop1984.desktop

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.stop1984.core.account.AccountApi
import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.credential.DesktopInstallationResetStore
import app.stop1984.core.credential.InstallationResetView
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer
import app.stop1984.core.device.DeviceSessionSecretProtector
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.shared.logic.FreedomAccountSession
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.InstalledApplication
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.logic.OnboardingStage
import app.stop1984.shared.logic.OnboardingState
import app.stop1984.shared.stopshield.StopShieldStatus
import app.stop1984.shared.stopshield.StopShieldVerification
import app.stop1984.shared.ui.FreedomScreenState
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.FreedomUpdateStatus
import java.awt.Window
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

@OptIn(ExperimentalTestApi::class)
class DesktopFreedomHomeRoutesTest {
    /**
     * Any call on the proxy throws with the method name, so if switching screens touches such a
     * dependency the test fails with a clear message. java.lang.reflect.Proxy can only implement
     * interfaces, so T must be one.
     */
    private inline fun <reified T> unused(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        error("${method.name} is not called while switching screens")
    } as T

    /**
     * Created when the test object is built; clean deletes it after each test.
     */
    private val dir = Files.createTempDirectory("h7-home")

    @AfterTest
    fun clean() {
        dir.toFile().deleteRecursively()
    }
    /**
     * The constructor is looked up by its exact parameter types and opened by reflection. A change
     * to its signature therefore breaks here at run time, not at compile time.
     */
    private val repository = DesktopFreedomRepository::class.java
        .getDeclaredConstructor(Path::class.java, DeviceSessionSecretProtector::class.java)
        .apply { isAccessible = true }
        .newInstance(dir.resolve("client-state.json"), unused<DeviceSessionSecretProtector>())
    /**
     * Every request fails, so the controllers see the service as unreachable.
     */
    private val offline = DesktopVpnServiceV3Client { Result.failure(IllegalStateException("no service")) }
    /**
     * The account and bootstrap APIs are failing proxies, so building the controller and switching
     * screens must not call them.
     */
    private val controller = FreedomController(
        accountApi = unused<AccountApi>(),
        bootstrapApi = unused<BootstrapApi>(),
        vpnController = WindowsIpcVpnController(offline, { null }, { null }, null, { "device-1" }, null, { true }),
        deviceIdProvider = { "device-1" },
        deviceMetadataProvider = DesktopDeviceMetadataProvider(),
        repository = repository,
        telegramBotUrl = "https://t.me/example_vpn_bot",
        currentMonth = { "2026-12" },
        accountSession = FreedomAccountSession(),
        initialManualProfile = null,
        isManagedProfileSupported = LaunchSupportedFunction,
        managedProfilePreflight = PreflightErrorFunction,
        targetAuthorityBroker = null,
        managedTargetOrchestrationMutex = WindowsTargetOnlyOrchestrationMutex(),
        allowsManagedTargetConnection = { true },
    )
    /**
     * Reads controller.state through a lambda; the three trailing callbacks do nothing.
     */
    private val onboardingController = OnboardingController(
        unused<BootstrapApi>(), repository, "device-1", DesktopDeviceMetadataProvider(), { controller.state }, {}, {}, {},
    )
    /**
     * The reset store is also kept in the temporary folder and uses a failing protector.
     */
    private val phase9 = desktopPhase9W1Coordinator(
        "https://127.0.0.1:1/api/app/activation", "device-1", { null }, offline,
        DesktopInstallationResetStore(dir.resolve("reset.bin"), unused<DeviceSessionSecretProtector>()),
    )

    // An AWT window cannot be made without a display; only the .exe picker would use it.
    private val window = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
        .apply { isAccessible = true }.get(null)
        .let { it.javaClass.getMethod("allocateInstance", Class::class.java).invoke(it, Window::class.java) as Window }

    @Test
    fun `home switches between onboarding, Freedom, settings routes and Room 101`() = runComposeUiTest {
        // The test reads and writes only the states it keeps in locals. States created inline in
        // the call below cannot be reached after composition.
        val onboarding = mutableStateOf(OnboardingState())
        val route = mutableStateOf<DesktopSettingsRoute?>(null)
        val home = mutableStateOf(DesktopHomeScreen.FREEDOM)
        val room101Allowed = mutableStateOf(false)
        // Arguments are positional, so their order must match DesktopFreedomHome's parameter list.
        // Swapping two parameters of the same type would still compile.
        setContent {
            DesktopFreedomHome(
                room101Allowed.value, RoutingPolicy(), false, null, CoroutineScope(Dispatchers.Unconfined), Mutex(),
                controller, { _, _ -> true }, {}, DesktopServiceUpdater("1.0.0", WindowsUpdateServicePipeClient(), WindowsUpdateRelauncher()), {},
                {}, true, {}, false, {}, window, { true }, null, onboardingController,
                Mutex(), {}, phase9, onboarding, route,
                home, mutableStateOf(FreedomScreenState()), mutableStateOf(FreedomUpdateState()), mutableStateOf(false),
                mutableStateOf<WindowsTargetOnlyRollbackOffer?>(null),
                DesktopPhase9TargetOnlyPrerequisites("device-1", DesktopPhase9EnrollmentState.Dormant, null, true),
                mutableStateOf(false), mutableStateOf<WindowsTargetOnlyRollbackOffer?>(null), mutableStateOf<SplitTunnelingMode?>(null),
                mutableStateOf(true), mutableStateOf(false), mutableStateOf(0),
                mutableStateOf(StopShieldStatus(StopShieldVerification.NotEnrolled)), mutableIntStateOf(0), "1.0.0",
                mutableStateOf(false), mutableStateOf(false), mutableStateOf<List<InstalledApplication>>(emptyList()),
                mutableStateOf(false), mutableStateOf(false), mutableStateOf<PublicSuffixDatabase?>(null), mutableIntStateOf(0),
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(InstallationResetView()), mutableStateOf(false),
                mutableIntStateOf(0),
            )
        }
        // Until onboarding reaches READY, the Freedom screen text is absent.
        onNodeWithText("Split Tun").assertDoesNotExist()
        onboarding.value = OnboardingState(stage = OnboardingStage.READY)
        onNodeWithText("Split Tun").assertExists()
        // Freedom settings button → settings home → application defaults → back to settings home.
        onNodeWithContentDescription("Настройки").performClick()
        // The settings button writes Home into the route state the test passed in, and the next
        // click writes Application.
        assertEquals(DesktopSettingsRoute.Home, route.value)
        onNodeWithText("Split Tun и DNS").performClick()
        assertEquals(DesktopSettingsRoute.Application, route.value)
        onNodeWithText("Приложения").assertExists()
        // Clearing the route returns to the home screens.
        route.value = null
        // Room 101 is shown only while the account allows it.
        home.value = DesktopHomeScreen.ROOM_101
        // While room101Allowed is false, asking for ROOM_101 still shows the Freedom screen.
        onNodeWithText("Split Tun").assertExists()
        room101Allowed.value = true
        onNodeWithText("Комната 101").assertExists()
        // The back button writes FREEDOM into the home state held by the test.
        onNodeWithContentDescription("Назад").performClick()
        assertEquals(DesktopHomeScreen.FREEDOM, home.value)
        onNodeWithText("Split Tun").assertExists()
    }

    @Test
    fun `a refused update install leaves the app running with an error state`() = runBlocking {
        var exited = false
        val updateState = mutableStateOf(FreedomUpdateState())
        // The updater is created for version 2.0.0, matching both versions passed to the install
        // action.
        val updater = DesktopServiceUpdater("2.0.0", WindowsUpdateServicePipeClient(), WindowsUpdateRelauncher())
        // The service updater refuses a target equal to the installed version.
        DesktopFreedomInstallUpdate("2.0.0", "2.0.0", controller, Mutex(), { exited = true }, updateState, updater)()
        // The exit callback must not run, and the refusal is reported only through the ERROR
        // status in the update state.
        assertFalse(exited)
        assertEquals(FreedomUpdateStatus.ERROR, updateState.value.status)
    }
}
