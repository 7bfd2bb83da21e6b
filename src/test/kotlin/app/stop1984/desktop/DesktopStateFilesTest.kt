/*
 * Round-trips the desktop's persisted state files through fresh store instances pointed at a
 * temporary directory. Each check writes with one instance and reads with another, so only what
 * reached disk can pass. The tests then inspect the raw JSON for the schema number and for secrets
 * left in plain text. Older schemas are written by hand to show that they load with defaults
 * filled in and are rewritten at the current version on first read.
 */
package app.stop1984.desktop

import app.stop1984.core.account.ProfileCredentialSource
import app.stop1984.core.account.ProfileRouting
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.device.DeviceSessionSecretProtector
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.ApplicationRule
import app.stop1984.core.routing.DnsPolicy
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsSource
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DomainRule
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.routing.SplitRoutingOverride
import app.stop1984.core.routing.SplitRuleSet
import app.stop1984.shared.logic.FreedomAccountSession
import app.stop1984.shared.logic.FreedomOnboardingSnapshot
import app.stop1984.shared.logic.FreedomTemporaryAccess
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopStateFilesTest {
    /**
     * clean deletes this directory after each test, so files from one case never reach another.
     */
    private val dir = Files.createTempDirectory("h7-state")

    @AfterTest
    fun clean() {
        dir.toFile().deleteRecursively()
    }

    // Reverses the bytes: enough to show that the stored text is not the plain one.
    private val protector = object : DeviceSessionSecretProtector {
        override fun protect(plainText: ByteArray) = plainText.reversedArray()
        override fun unprotect(cipherText: ByteArray) = cipherText.reversedArray()
    }

    /**
     * The constructor is reached by reflection with access forced, so the store can be given a
     * temporary file and the byte-reversing protector.
     */
    private fun repository(file: Path) = DesktopFreedomRepository::class.java
        .getDeclaredConstructor(Path::class.java, DeviceSessionSecretProtector::class.java)
        .apply { isAccessible = true }.newInstance(file, protector)

    /**
     * Built the same way, from a file path alone.
     */
    private fun preferences(file: Path) = DesktopLifecyclePreferencesStore::class.java
        .getDeclaredConstructor(Path::class.java).apply { isAccessible = true }.newInstance(file)

    @Test
    fun `client state reads back what was saved and is stored protected`() = runBlocking {
        val file = dir.resolve("client-state.json")
        val profile = SyncedProfile(
            "Work", "tt://work", "2026-01-01T00:00:00Z", ProfileRouting(1, true, 2, 3),
            ProfileCredentialSource.MANAGED_ENVELOPE, "Work", "profile-1",
        )
        val override = ProfileRoutingOverride(
            split = SplitRoutingOverride(
                enabled = true,
                mode = SplitTunnelingMode.DISALLOW,
                onlyRules = SplitRuleSet(domains = setOf(DomainRule.parse("example.org")!!)),
                bypassLocalNetwork = true,
            ),
        )
        repository(file).apply {
            saveSession(FreedomAccountSession(42L, "token-secret"))
            saveManagedProfiles(listOf(profile), "tt://work")
            // The label is saved with surrounding spaces yet loads under "Work", so labels are
            // trimmed on save or load.
            saveProfileRoutingOverride(" Work ", override)
            saveTemporaryAccess(FreedomTemporaryAccess("tt://temp", trafficMonth = "2026-12", trafficUsedBytes = 5))
            saveOnboarding(FreedomOnboardingSnapshot(completed = true, temporaryAccessRequested = true))
        }
        // A new instance, so the checks below read the file rather than any cached state.
        val loaded = repository(file).load()
        assertEquals(FreedomAccountSession(42L, "token-secret"), loaded.session)
        assertEquals(listOf(profile), loaded.managedProfiles)
        assertEquals("tt://work", loaded.selectedProfileUri)
        assertEquals(mapOf("Work" to override), loaded.profileRoutingOverrides)
        assertEquals(FreedomTemporaryAccess("tt://temp", trafficMonth = "2026-12", trafficUsedBytes = 5), loaded.temporaryAccess)
        assertEquals(FreedomOnboardingSnapshot(completed = true, temporaryAccessRequested = true), loaded.onboarding)
        val raw = Files.readString(file)
        assertTrue("\"schema_version\":6" in raw)
        // The session token must not appear as plain text once the protector has run.
        assertFalse("token-secret" in raw)
        // Another account's session drops the per-profile overrides.
        repository(file).saveSession(FreedomAccountSession(7L, "other"))
        assertEquals(emptyMap(), repository(file).load().profileRoutingOverrides)
    }

    @Test
    fun `an older client state schema is read and rewritten as schema 6`() = runBlocking {
        val file = dir.resolve("legacy-state.json")
        // The legacy temporary-access URI is stored as Base64 of the protected bytes, the form the
        // repository unprotects on load.
        val protectedUri = Base64.getEncoder().encodeToString(protector.protect("tt://temp".toByteArray()))
        Files.writeString(
            file,
            """{"schema_version":3,"session":{"user_id":7,"token":"t"},"selected_profile_uri":"u1",
              "managed_profiles":[{"label":"A","uri":"u1","issued_at":"2025-05-05T00:00:00Z"}],
              "temporary_access":{"protected_profile_uri":"$protectedUri","traffic_month":"2026-11","traffic_used_bytes":-5},
              "onboarding":{"completed":true}}""",
        )
        // Schema 3 has no routing or credential source, so profiles load with null routing and
        // LEGACY_PLAINTEXT, and the negative traffic count of -5 comes back as the default.
        val loaded = repository(file).load()
        assertEquals(FreedomAccountSession(7L, "t"), loaded.session)
        assertEquals(
            listOf(SyncedProfile("A", "u1", "2025-05-05T00:00:00Z", null, ProfileCredentialSource.LEGACY_PLAINTEXT, null)),
            loaded.managedProfiles,
        )
        assertEquals("u1", loaded.selectedProfileUri)
        assertEquals(FreedomTemporaryAccess("tt://temp", trafficMonth = "2026-11"), loaded.temporaryAccess)
        assertTrue(loaded.onboarding.completed)
        assertTrue("\"schema_version\":6" in Files.readString(file))
        // Loading the rewritten file again yields an equal snapshot, so the migration is stable.
        assertEquals(loaded, repository(file).load())
    }

    @Test
    fun `lifecycle preferences read back what was saved and migrate schemas 1 and 2`() {
        val file = dir.resolve("desktop-preferences.json")
        // Sets an application rule, both rule sets, LAN bypass and a custom DNS-over-TLS upstream,
        // so the round trip touches each field given in this call.
        val policy = RoutingPolicy(
            splitEnabled = true,
            splitMode = SplitTunnelingMode.DISALLOW,
            onlyRules = SplitRuleSet(setOf(ApplicationRule.parse("C:\\Apps\\Game.exe")!!), setOf(DomainRule.parse("example.org")!!)),
            exceptRules = SplitRuleSet(domains = setOf(DomainRule.parse("local.example")!!)),
            bypassLocalNetwork = true,
            dns = DnsPolicy(DnsSource.CUSTOM, DnsRoute.DIRECT, listOf(DnsUpstream.parse("tls://1.1.1.1")!!)),
        )
        val saved = DesktopLifecyclePreferences(false, policy, routingReconnectRequired = true, diagnosticsAutoUpload = false)
        assertTrue(preferences(file).save(saved).isSuccess)
        assertEquals(saved, preferences(file).load())

        // Schema 1 holds only close_to_tray, so every other preference loads at its default and
        // the file is rewritten as schema 3.
        Files.writeString(file, """{"schema_version":1,"close_to_tray":false}""")
        assertEquals(DesktopLifecyclePreferences(closeToTray = false), preferences(file).load())
        assertTrue("\"schema_version\":3" in Files.readString(file))

        Files.writeString(file, """{"schema_version":2,"close_to_tray":true,"routing":{"split_enabled":true,"split_mode":"disallow","rules":{"only":{"applications":[],"domains":[]},"except":{"applications":[],"domains":["example.org"]}},"bypass_local_network":false,"dns":{"source":"profile","route":"vpn","custom_upstreams":[]}}}""")
        val migrated = preferences(file).load()
        // Only the split flag, the mode and one except domain survive as non-defaults, so the
        // stored profile DNS over VPN and bypass off equal RoutingPolicy's defaults.
        assertEquals(
            RoutingPolicy(true, SplitTunnelingMode.DISALLOW, exceptRules = SplitRuleSet(domains = setOf(DomainRule.parse("example.org")!!))),
            migrated.routingPolicy,
        )
        // Reloading gives the same value, so the schema 2 rewrite keeps everything the model
        // holds.
        assertEquals(migrated, preferences(file).load())
    }
}
