/*
 * Persists the desktop client's account session, managed profiles, per-profile routing overrides,
 * temporary access, managed handover and onboarding state as one JSON file whose contents are
 * encrypted by a DeviceSessionSecretProtector. Every mutation runs through update, which holds one
 * mutex, rereads the file on the IO dispatcher, applies a pure reducer and writes the result back
 * through a temporary file and a move, so calls on one instance run one after another and each
 * sees the previous write. Reads branch on schema_version: schema 6 is decrypted directly, while
 * schema 5 and 1..4 are converted to the current snapshot and rewritten as schema 6 on load or on
 * the next update. Encoding always emits schema 6 with inner payload version 2, wrapped in one
 * protected Base64 string.
 */
package app.stop1984.desktop

import app.stop1984.core.account.ProfileCredentialSource
import app.stop1984.core.account.ProfileRouting
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.device.DeviceSessionSecretProtector
import app.stop1984.core.device.desktopCurrentUserSecretProtector
import app.stop1984.core.device.ensureDesktopUserStorageDirectory
import app.stop1984.core.device.hardenDesktopUserStorageFile
import app.stop1984.core.pairing.PairingPresentation
import app.stop1984.core.pairing.PairingStatus
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.ApplicationRule
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DomainRule
import app.stop1984.core.routing.ProfileDnsOverride
import app.stop1984.core.routing.ProfileDnsOverrideMode
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.SplitRoutingOverride
import app.stop1984.core.routing.SplitRuleSet
import app.stop1984.shared.logic.FreedomAccountSession
import app.stop1984.shared.logic.FreedomManagedHandover
import app.stop1984.shared.logic.FreedomOnboardingSnapshot
import app.stop1984.shared.logic.FreedomRepository
import app.stop1984.shared.logic.FreedomRepositorySnapshot
import app.stop1984.shared.logic.FreedomTemporaryAccess
import app.stop1984.shared.logic.ManagedHandoverStage

import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The primary constructor is private, so outside code gets instances only through the no-argument
 * constructor, which resolves the path with defaultStateFile and uses the current user's secret
 * protector.
 */
class DesktopFreedomRepository private constructor(
    private val stateFile: Path,
    private val secretProtector: DeviceSessionSecretProtector,
) : FreedomRepository {
    constructor() : this(defaultStateFile(), desktopCurrentUserSecretProtector())

    /**
     * Guards the read-modify-write cycle on the state file; load and update both hold it, so a
     * reader never sees a half-applied update from this instance. The lock is per instance, so two
     * repositories on the same file do not exclude each other.
     */
    private val stateMutex = Mutex()

    /**
     * Only load passes migrateLegacy = true, so opening an older schema rewrites it as schema 6 at
     * once; decryption and version errors from parseProtectedSnapshot propagate to the caller as
     * exceptions.
     */
    override suspend fun load(): FreedomRepositorySnapshot = stateMutex.withLock {
        withContext(Dispatchers.IO) {
            readSnapshot(migrateLegacy = true)
        }
    }

    /**
     * Routing overrides belong to the signed-in account and are dropped only when both the stored
     * and the new session have a user id and the ids differ. Stored 42 and new 42 keeps them,
     * stored 42 and new 7 clears them, and a null id on either side keeps them.
     */
    override suspend fun saveSession(session: FreedomAccountSession) = update { snapshot ->
        val accountReplaced = snapshot.session.userId != null &&
            session.userId != null &&
            snapshot.session.userId != session.userId
        snapshot.copy(
            session = session,
            profileRoutingOverrides = if (accountReplaced) emptyMap() else snapshot.profileRoutingOverrides,
        )
    }

    override suspend fun saveManagedProfiles(
        profiles: List<SyncedProfile>,
        selectedProfileUri: String?,
    ) = update { snapshot ->
        val nextSelected = selectedProfileUri?.takeIf { uri ->
            profiles.any { profile -> profile.uri == uri }
        }
        snapshot.copy(managedProfiles = profiles, selectedProfileUri = nextSelected)
    }

    override suspend fun saveProfileRoutingOverride(
        profileLabel: String,
        profileOverride: ProfileRoutingOverride?,
    ) {
        // The label is trimmed so " work " and "work" address the same entry;
        // parseProfileRoutingOverrides trims on read as well, which keeps the map keys consistent.
        // A blank label throws IllegalArgumentException before the lock is taken.
        val label = profileLabel.trim()
        require(label.isNotEmpty()) { "Managed profile label is required" }
        update { snapshot ->
            val nextOverrides = snapshot.profileRoutingOverrides.toMutableMap()
            // A null or empty override removes the entry instead of storing a no-op, in line with
            // the reader, which also skips empty overrides.
            if (profileOverride == null || profileOverride.isEmpty) {
                nextOverrides.remove(label)
            } else {
                nextOverrides[label] = profileOverride
            }
            snapshot.copy(profileRoutingOverrides = nextOverrides.toMap())
        }
    }

    override suspend fun saveTemporaryAccess(
        temporaryAccess: FreedomTemporaryAccess?,
    ) = update { snapshot -> snapshot.copy(temporaryAccess = temporaryAccess) }

    override suspend fun saveManagedHandover(
        handover: FreedomManagedHandover?,
    ) = update { snapshot -> snapshot.copy(managedHandover = handover) }

    /**
     * Clears both temporary access and the handover record, and replaces onboarding with a new
     * snapshot marked completed, which also discards any stored pairing and the
     * temporary-access-requested flag.
     */
    override suspend fun completeManagedHandover() = update { snapshot ->
        snapshot.copy(
            temporaryAccess = null,
            managedHandover = null,
            onboarding = FreedomOnboardingSnapshot(completed = true),
        )
    }

    override suspend fun saveOnboarding(
        onboarding: FreedomOnboardingSnapshot,
    ) = update { snapshot -> snapshot.copy(onboarding = onboarding) }

    /**
     * Resets everything tied to the account but keeps temporary access, the managed handover and
     * the onboarding pairing data; only the completed flag is switched off.
     */
    override suspend fun clearAccountAndManagedProfiles() = update { snapshot ->
        snapshot.copy(
            session = FreedomAccountSession(),
            managedProfiles = emptyList(),
            selectedProfileUri = null,
            profileRoutingOverrides = emptyMap(),
            onboarding = snapshot.onboarding.copy(completed = false),
        )
    }

    /**
     * Every write comes through here: under the mutex and on the IO dispatcher the file is reread,
     * passed to the reducer and written back. Reads here use migrateLegacy = false, so a legacy
     * file is converted only in memory and then saved as schema 6 by this same write. An exception
     * raised before the move leaves the existing state file untouched.
     */
    private suspend fun update(
        reducer: (FreedomRepositorySnapshot) -> FreedomRepositorySnapshot,
    ) = stateMutex.withLock {
        withContext(Dispatchers.IO) {
            val current = readSnapshot(migrateLegacy = false)
            writeSnapshot(reducer(current))
        }
    }

    private fun readSnapshot(
        migrateLegacy: Boolean,
    ): FreedomRepositorySnapshot {
        // The parent directory goes through ensureDesktopUserStorageDirectory on reads as well as
        // writes; a path with no parent skips the call.
        stateFile.parent?.let { directory ->
            ensureDesktopUserStorageDirectory(directory)
        }
        // A missing file, or a path that is not a regular file, yields the default snapshot
        // without creating anything.
        if (!Files.isRegularFile(stateFile)) return FreedomRepositorySnapshot()
        // The existing file is passed to hardenDesktopUserStorageFile before its contents are
        // read.
        hardenDesktopUserStorageFile(stateFile)
        val encoded = Files.readString(stateFile, StandardCharsets.UTF_8)
        val parsed = parseSnapshot(encoded)
        // The file is rewritten only when the caller asked for migration and the parsed schema was
        // older than 6; the parsed snapshot is returned in either case.
        if (migrateLegacy && parsed.needsMigration) writeSnapshot(parsed.snapshot)
        return parsed.snapshot
    }

    private fun writeSnapshot(snapshot: FreedomRepositorySnapshot) {
        stateFile.parent?.let { directory ->
            ensureDesktopUserStorageDirectory(directory)
        }
        // The new content goes to a sibling ".tmp" file in the same directory, so the move happens
        // within one directory and the state file is never left half-written.
        val temporary = stateFile.resolveSibling(stateFile.fileName.toString() + ".tmp")
        Files.writeString(
            temporary,
            encodeSnapshot(snapshot),
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
        // hardenDesktopUserStorageFile runs on the temporary file before the move and on the final
        // path after it.
        hardenDesktopUserStorageFile(temporary)
        try {
            Files.move(
                temporary,
                stateFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // When the file system cannot move atomically, a plain replacing move is used instead.
            Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING)
        }
        hardenDesktopUserStorageFile(stateFile)
    }

    private fun parseSnapshot(encoded: String): ParsedSnapshot {
        // Unparseable JSON or a non-object root counts as no state: defaults are returned with no
        // migration, and the file stays as it is until the next update overwrites it.
        val root = runCatching {
            Json.parseToJsonElement(encoded).objectOrNull()
        }.getOrNull() ?: return ParsedSnapshot(FreedomRepositorySnapshot(), needsMigration = false)
        val version = root.int("schema_version")
        // Schema 6 is current; schema 5 and 1..4 are rewritten on load.
        return when {
            // Schema 6 pairs with inner payload version 2 and schema 5 with payload version 1; a
            // mismatch makes parseProtectedSnapshot throw instead of falling back.
            version == 6 -> ParsedSnapshot(root.parseProtectedSnapshot(expectedPayloadVersion = 2), false)
            version == 5 -> ParsedSnapshot(root.parseProtectedSnapshot(expectedPayloadVersion = 1), true)
            // Schemas 1..4 keep fields at the root and protect only single values. Each later
            // schema added one field: temporary access from 2, onboarding from 3 and managed
            // handover from 4. These files never carried routing overrides, so the overrides start
            // empty.
            version in 1..4 -> {
                val sessionJson = root.obj("session")
                val session = FreedomAccountSession(
                    userId = sessionJson?.long("user_id")?.takeIf { it > 0L },
                    token = sessionJson?.string("token")?.takeIf(String::isNotBlank),
                )
                // Payload version 0 makes every profile legacy plaintext with no managed label or
                // managed profile id.
                val profiles = root.parseManagedProfiles(payloadVersion = 0)
                val selected = root.string("selected_profile_uri")?.takeIf(String::isNotBlank)
                val temporaryAccess = if (version >= 2) {
                    root.obj("temporary_access").parseLegacyTemporaryAccess()
                } else {
                    null
                }
                val managedHandover = if (version >= 4) {
                    root.obj("managed_handover")?.parseManagedHandover()
                } else {
                    null
                }
                val onboarding = if (version >= 3) {
                    root.obj("onboarding").parseLegacyOnboarding()
                } else {
                    FreedomOnboardingSnapshot()
                }
                ParsedSnapshot(
                    FreedomRepositorySnapshot(
                        session = session,
                        managedProfiles = profiles,
                        selectedProfileUri = selected,
                        profileRoutingOverrides = emptyMap(),
                        temporaryAccess = temporaryAccess,
                        managedHandover = managedHandover,
                        onboarding = onboarding,
                    ),
                    needsMigration = true,
                )
            }
            else -> ParsedSnapshot(FreedomRepositorySnapshot(), false)
        }
    }

    private fun JsonObject.parseProtectedSnapshot(
        expectedPayloadVersion: Int,
    ): FreedomRepositorySnapshot {
        // A protected schema without its encrypted string is an error rather than an empty state,
        // so a damaged file fails the load instead of decoding to defaults.
        val protectedPayload = string("protected_state").takeIf(String::isNotBlank)
            ?: error("Protected client state is missing")
        // Base64, decryption and JSON errors are wrapped in IllegalStateException with the
        // original cause, while a decrypted value that is not a JSON object is reported separately
        // as an invalid payload.
        val payload = runCatching {
            Json.parseToJsonElement(unprotectString(protectedPayload)).objectOrNull()
        }.getOrElse { cause ->
            throw IllegalStateException("Protected client state cannot be decrypted", cause)
        } ?: error("Protected client state payload is invalid")
        check(payload.int("payload_version") == expectedPayloadVersion) {
            "Protected client state version is unsupported"
        }
        val sessionJson = payload.obj("session")
        // User ids of zero or less and blank tokens decode to null.
        return FreedomRepositorySnapshot(
            session = FreedomAccountSession(
                userId = sessionJson?.long("user_id")?.takeIf { it > 0L },
                token = sessionJson?.string("token")?.takeIf(String::isNotBlank),
            ),
            managedProfiles = payload.parseManagedProfiles(expectedPayloadVersion),
            selectedProfileUri = payload.string("selected_profile_uri")?.takeIf(String::isNotBlank),
            profileRoutingOverrides = payload.parseProfileRoutingOverrides(),
            temporaryAccess = payload.obj("temporary_access")?.let { item ->
                item.string("profile_uri")?.takeIf(String::isNotBlank)
                    ?.let { uri -> item.temporaryAccess(uri) }
            },
            managedHandover = payload.obj("managed_handover")?.parseManagedHandover(),
            onboarding = payload.obj("onboarding")?.let { item ->
                FreedomOnboardingSnapshot(
                    completed = item.boolean("completed"),
                    pairing = item.obj("pairing")?.parsePairing(),
                    temporaryAccessRequested = item.boolean("temporary_access_requested"),
                )
            } ?: FreedomOnboardingSnapshot(),
        )
    }

    private fun JsonObject.parseManagedProfiles(
        payloadVersion: Int,
    ): List<SyncedProfile> = array("managed_profiles").mapNotNull { element ->
        val item = element.objectOrNull() ?: return@mapNotNull null
        val uri = item.string("uri")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        // The credential marker is read only from payload version 2 on; earlier payloads always
        // yield legacy plaintext even if the key is present.
        val credentialSource = if (
            payloadVersion >= 2 && item["credential_source"] != null
        ) {
            // A missing value maps to legacy plaintext; a present but
            // malformed value is rejected.
            val sourceElement = item["credential_source"]
            val source = sourceElement as? JsonPrimitive
                ?: error("Managed profile credential source is invalid")
            require(source.isString) {
                "Managed profile credential source must be a string"
            }
            // MANAGED_ENVELOPE is the only accepted marker; the encoder never writes a marker for
            // legacy profiles, so any other string is rejected.
            require(source.content == ProfileCredentialSource.MANAGED_ENVELOPE.wireValue) {
                "Managed profile credential source is unsupported"
            }
            ProfileCredentialSource.MANAGED_ENVELOPE
        } else {
            ProfileCredentialSource.LEGACY_PLAINTEXT
        }
        // A managed envelope must carry a managed label, and from version 2 a legacy profile that
        // has the key reads it as well, both through requiredStoredString.
        val managedLabel = if (
            credentialSource == ProfileCredentialSource.MANAGED_ENVELOPE ||
            (payloadVersion >= 2 && item.containsKey("managed_label"))
        ) {
            item.requiredStoredString("managed_label")
        } else {
            null
        }
        val managedProfileId = if (
            credentialSource == ProfileCredentialSource.MANAGED_ENVELOPE
        ) {
            // Only envelope profiles carry a managed profile id; legacy profiles always get null
            // here.
            item.requiredStoredString("managed_profile_id")
        } else {
            null
        }
        SyncedProfile(
            label = item.string("label")?.takeIf(String::isNotBlank) ?: "profile",
            uri = uri,
            issuedAt = item.string("issued_at"),
            routing = item.obj("routing")?.let { routing ->
                ProfileRouting(
                    version = routing.int("version"),
                    enabled = routing.boolean("enabled"),
                    groupOrder = routing.int("group_order"),
                    memberOrder = routing.int("member_order"),
                )
            },
            credentialSource = credentialSource,
            managedLabel = managedLabel,
            managedProfileId = managedProfileId,
        )
    }

    /**
     * Builds the label-to-override map; entries without a trimmed non-empty label are skipped, and
     * when a label repeats, the last entry in the array wins.
     */
    private fun JsonObject.parseProfileRoutingOverrides(): Map<String, ProfileRoutingOverride> {
        val result = mutableMapOf<String, ProfileRoutingOverride>()
        array("profile_routing_overrides").forEach { element ->
            val item = element.objectOrNull() ?: return@forEach
            val label = item.string("label")?.trim()?.takeIf(String::isNotEmpty)
                ?: return@forEach
            val override = ProfileRoutingOverride(
                split = item.obj("split")?.let { split ->
                    SplitRoutingOverride(
                        enabled = split.boolean("enabled"),
                        mode = SplitTunnelingMode.fromValue(split.string("mode")),
                        onlyRules = split.obj("only").parseSplitRuleSet(),
                        exceptRules = split.obj("except").parseSplitRuleSet(),
                        bypassLocalNetwork = split.boolean("bypass_local_network"),
                    )
                },
                dns = item.obj("dns")?.let { dns ->
                    val mode = dns.string("mode")
                        ?.lowercase()
                        ?.let { value ->
                            ProfileDnsOverrideMode.entries.firstOrNull { it.value == value }
                        }
                        ?: return@let null
                    ProfileDnsOverride(
                        mode = mode,
                        customRoute = DnsRoute.fromValue(dns.string("route"))
                            ?: DnsRoute.VPN,
                        customUpstreams = dns.array("custom_upstreams")
                            .mapNotNull { upstream ->
                                (upstream as? JsonPrimitive)?.contentOrNull?.let(DnsUpstream::parse)
                            }
                            .distinctBy(DnsUpstream::canonicalValue),
                    )
                },
            )
            // Overrides that decode to nothing are not kept; an entry with no split object and a
            // DNS object with an unknown mode disappears entirely.
            if (!override.isEmpty) result[label] = override
        }
        return result.toMap()
    }

    /**
     * The receiver is nullable, so a missing "only" or "except" object yields empty sets; each
     * string entry is parsed on its own, and collecting into a Set removes duplicates.
     */
    private fun JsonObject?.parseSplitRuleSet(): SplitRuleSet = SplitRuleSet(
        applications = this
            ?.array("applications")
            .orEmpty()
            .mapNotNull { value ->
                (value as? JsonPrimitive)?.contentOrNull?.let(ApplicationRule::parse)
            }
            .toSet(),
        domains = this
            ?.array("domains")
            .orEmpty()
            .mapNotNull { value ->
                (value as? JsonPrimitive)?.contentOrNull?.let(DomainRule::parse)
            }
            .toSet(),
    )

    /**
     * Returns null, dropping the handover, when the target URI is blank or the uppercased stage is
     * not a ManagedHandoverStage name; the encoder writes name.lowercase(), which this step
     * reverses.
     */
    private fun JsonObject.parseManagedHandover(): FreedomManagedHandover? {
        val targetProfileUri =
            string("target_profile_uri")?.takeIf(String::isNotBlank) ?: return null
        val stage = string("stage")
            ?.uppercase()
            ?.let { value -> runCatching { ManagedHandoverStage.valueOf(value) }.getOrNull() }
            ?: return null
        return FreedomManagedHandover(
            targetProfileUri = targetProfileUri,
            stage = stage,
            healthChecks = int("health_checks").coerceIn(0, 30),
        )
    }

    /**
     * In legacy schemas only the profile URI of temporary access was encrypted; a decryption
     * failure aborts the load, while a blank decrypted URI simply means no temporary access.
     */
    private fun JsonObject?.parseLegacyTemporaryAccess(): FreedomTemporaryAccess? {
        val item = this ?: return null
        val protectedProfile = item.string("protected_profile_uri")
            ?.takeIf(String::isNotBlank)
            ?: return null
        val profileUri = runCatching { unprotectString(protectedProfile) }
            .getOrElse { cause ->
                throw IllegalStateException("Legacy temporary profile cannot be decrypted", cause)
            }
            .takeIf(String::isNotBlank)
            ?: return null
        return item.temporaryAccess(profileUri)
    }

    /**
     * Legacy onboarding kept the pairing as a separately encrypted JSON string; a decryption
     * failure or a non-object result throws, but a pairing missing a required field becomes null
     * through parsePairing.
     */
    private fun JsonObject?.parseLegacyOnboarding(): FreedomOnboardingSnapshot {
        val item = this ?: return FreedomOnboardingSnapshot()
        val protectedPairing = item.string("protected_pairing")?.takeIf(String::isNotBlank)
        val pairing = protectedPairing?.let { value ->
            (
                runCatching {
                    Json.parseToJsonElement(unprotectString(value)).objectOrNull()
                }.getOrElse { cause ->
                    throw IllegalStateException("Legacy pairing state cannot be decrypted", cause)
                } ?: error("Legacy pairing state is invalid")
                ).parsePairing()
        }
        return FreedomOnboardingSnapshot(
            completed = item.boolean("completed"),
            pairing = pairing,
            temporaryAccessRequested = item.boolean("temporary_access_requested"),
        )
    }

    /**
     * Shared by the current and legacy readers: negative byte counters are clamped to zero and a
     * non-positive session id becomes null, so traffic_used_bytes of -5 reads as 0.
     */
    private fun JsonObject.temporaryAccess(
        profileUri: String,
    ): FreedomTemporaryAccess = FreedomTemporaryAccess(
        profileUri = profileUri,
        autoConnectConsumed = boolean("auto_connect_consumed"),
        trafficMonth = string("traffic_month"),
        trafficUsedBytes = long("traffic_used_bytes").coerceAtLeast(0L),
        trafficSessionId = long("traffic_session_id").takeIf { it > 0L },
        trafficSessionBytes = long("traffic_session_bytes").coerceAtLeast(0L),
    )

    /**
     * A missing required string or an unknown status makes the whole pairing null through the
     * early returns inside the argument list; poll_after_seconds is clamped to 1..30, so 0 becomes
     * 1 and 60 becomes 30.
     */
    private fun JsonObject.parsePairing(): PairingPresentation? = PairingPresentation(
        pairingId = string("pairing_id")?.takeIf(String::isNotBlank) ?: return null,
        status = PairingStatus.fromWire(string("status")) ?: return null,
        shortCode = string("short_code")?.takeIf(String::isNotBlank) ?: return null,
        qrPayload = string("qr_payload")?.takeIf(String::isNotBlank) ?: return null,
        telegramUrl = string("telegram_url")?.takeIf(String::isNotBlank) ?: return null,
        expiresAt = string("expires_at"),
        pollAfterSeconds = int("poll_after_seconds").coerceIn(1, 30),
    )

    /**
     * The outer object exposes only the schema version; every other field lives inside the
     * protected string, so a reader must decrypt before it can see any of them.
     */
    private fun encodeSnapshot(
        snapshot: FreedomRepositorySnapshot,
    ): String = buildJsonObject {
        put("schema_version", 6)
        put("protected_state", protectString(encodeProtectedSnapshot(snapshot)))
    }.toString()

    /**
     * Produces the payload version 2 JSON that parseProtectedSnapshot reads back with
     * expectedPayloadVersion = 2; blank strings, non-positive ids and unset objects are left out.
     */
    private fun encodeProtectedSnapshot(
        snapshot: FreedomRepositorySnapshot,
    ): String = buildJsonObject {
        put("payload_version", 2)
        putJsonObject("session") {
            snapshot.session.userId?.let { put("user_id", it) }
            snapshot.session.token?.takeIf(String::isNotBlank)?.let { put("token", it) }
        }
        snapshot.selectedProfileUri?.takeIf(String::isNotBlank)?.let {
            put("selected_profile_uri", it)
        }
        putJsonArray("managed_profiles") {
            snapshot.managedProfiles.forEach { profile ->
                add(
                    buildJsonObject {
                        put("label", profile.label)
                        put("uri", profile.uri)
                        profile.issuedAt?.takeIf(String::isNotBlank)?.let {
                            put("issued_at", it)
                        }
                        // Legacy plaintext profiles are written without a credential marker.
                        if (
                            profile.credentialSource ==
                            ProfileCredentialSource.MANAGED_ENVELOPE
                        ) {
                            // Envelope profiles must have both label and id; requireNotNull throws
                            // while the string is still being built, before the temporary file is
                            // written, so the state file stays unchanged.
                            put("credential_source", profile.credentialSource.wireValue)
                            put("managed_label", requireNotNull(profile.managedLabel))
                            put("managed_profile_id", requireNotNull(profile.managedProfileId))
                        } else {
                            (
                                profile.managedLabel?.also {
                                    // A legacy profile may keep a managed label only if it is not
                                    // blank; otherwise the encode throws and nothing is written.
                                    require(it.isNotBlank()) {
                                        "Managed profile label is invalid"
                                    }
                                }
                                )?.let { put("managed_label", it) }
                        }
                        profile.routing?.let { routing ->
                            putJsonObject("routing") {
                                put("version", routing.version)
                                put("enabled", routing.enabled)
                                put("group_order", routing.groupOrder)
                                put("member_order", routing.memberOrder)
                            }
                        }
                    },
                )
            }
        }
        putJsonArray("profile_routing_overrides") {
            // Sorting by label makes the encrypted plaintext the same for equal maps regardless of
            // insertion order.
            snapshot.profileRoutingOverrides.toSortedMap().forEach { (label, override) ->
                add(
                    buildJsonObject {
                        put("label", label)
                        override.split?.let { split ->
                            putJsonObject("split") {
                                put("enabled", split.enabled)
                                put("mode", split.mode.value)
                                putSplitRuleSet("only", split.onlyRules)
                                putSplitRuleSet("except", split.exceptRules)
                                put("bypass_local_network", split.bypassLocalNetwork)
                            }
                        }
                        override.dns?.let { dns ->
                            putJsonObject("dns") {
                                put("mode", dns.mode.value)
                                put("route", dns.customRoute.value)
                                putJsonArray("custom_upstreams") {
                                    // Duplicate upstreams are removed again on write, so the
                                    // stored array holds each canonical value once.
                                    dns.customUpstreams
                                        .distinctBy(DnsUpstream::canonicalValue)
                                        .forEach { upstream ->
                                            add(JsonPrimitive(upstream.canonicalValue))
                                        }
                                }
                            }
                        }
                    },
                )
            }
        }
        // Temporary access with a blank URI is not written, in line with the reader, which would
        // ignore it anyway.
        snapshot.temporaryAccess?.takeIf { it.profileUri.isNotBlank() }?.let { access ->
            putJsonObject("temporary_access") {
                put("profile_uri", access.profileUri)
                put("auto_connect_consumed", access.autoConnectConsumed)
                access.trafficMonth?.takeIf(String::isNotBlank)?.let { put("traffic_month", it) }
                put("traffic_used_bytes", access.trafficUsedBytes.coerceAtLeast(0L))
                access.trafficSessionId?.takeIf { it > 0L }?.let {
                    put("traffic_session_id", it)
                }
                put("traffic_session_bytes", access.trafficSessionBytes.coerceAtLeast(0L))
            }
        }
        snapshot.managedHandover?.takeIf { it.targetProfileUri.isNotBlank() }?.let { handover ->
            putJsonObject("managed_handover") {
                put("target_profile_uri", handover.targetProfileUri)
                // The stage is stored lowercase, and parseManagedHandover uppercases it to find
                // the enum entry.
                put("stage", handover.stage.name.lowercase())
                put("health_checks", handover.healthChecks.coerceIn(0, 30))
            }
        }
        // The onboarding object is written only when it is completed, has a pairing or has
        // temporary access requested, so a fresh state has no onboarding key.
        if (
            snapshot.onboarding.completed ||
            snapshot.onboarding.pairing != null ||
            snapshot.onboarding.temporaryAccessRequested
        ) {
            putJsonObject("onboarding") {
                put("completed", snapshot.onboarding.completed)
                put(
                    "temporary_access_requested",
                    snapshot.onboarding.temporaryAccessRequested,
                )
                snapshot.onboarding.pairing?.let { pairing ->
                    putJsonObject("pairing") {
                        put("pairing_id", pairing.pairingId)
                        put("status", pairing.status.wireValue)
                        put("short_code", pairing.shortCode)
                        put("qr_payload", pairing.qrPayload)
                        put("telegram_url", pairing.telegramUrl)
                        put("expires_at", pairing.expiresAt)
                        // The same 1..30 clamp as parsePairing, so a stored value always reads
                        // back unchanged.
                        put("poll_after_seconds", pairing.pollAfterSeconds.coerceIn(1, 30))
                    }
                }
            }
        }
    }.toString()

    /**
     * Rule sets are written sorted by path and by suffix, so the same set always serializes to the
     * same arrays.
     */
    private fun JsonObjectBuilder.putSplitRuleSet(
        name: String,
        rules: SplitRuleSet,
    ) {
        putJsonObject(name) {
            putJsonArray("applications") {
                rules.applications.sortedBy(ApplicationRule::path).forEach { rule ->
                    add(JsonPrimitive(rule.path))
                }
            }
            putJsonArray("domains") {
                rules.domains.sortedBy(DomainRule::suffix).forEach { rule ->
                    add(JsonPrimitive(rule.suffix))
                }
            }
        }
    }

    /**
     * Encrypts the UTF-8 bytes with the secret protector and Base64-encodes the result so it fits
     * in a JSON string; unprotectString undoes these steps in reverse order.
     */
    private fun protectString(value: String): String = Base64.getEncoder().encodeToString(
        secretProtector.protect(value.toByteArray(StandardCharsets.UTF_8)),
    )

    /**
     * Invalid Base64 throws IllegalArgumentException and protector failures propagate; the callers
     * wrap both in IllegalStateException with a context message.
     */
    private fun unprotectString(value: String): String = String(
        secretProtector.unprotect(Base64.getDecoder().decode(value)),
        StandardCharsets.UTF_8,
    )

    /**
     * Holds the decoded state and whether the file used an older schema that load should rewrite.
     */
    private data class ParsedSnapshot(
        val snapshot: FreedomRepositorySnapshot,
        val needsMigration: Boolean,
    )

    companion object {
        // Resolution order: a non-blank STOP1984_STATE_FILE path wins outright; otherwise
        // LOCALAPPDATA then APPDATA on Windows, XDG_CONFIG_HOME elsewhere, and finally user.home
        // plus ".config". On Linux with XDG_CONFIG_HOME unset and home /home/u, the file is
        // /home/u/.config/Stop1984/client-state.json.
        fun defaultStateFile(): Path {
            System.getenv("STOP1984_STATE_FILE")?.nonBlank()?.let { return Path.of(it) }
            val os = System.getProperty("os.name")
            val directory = if (os.contains("Windows", ignoreCase = true)) {
                System.getenv("LOCALAPPDATA")?.nonBlank()
                    ?: System.getenv("APPDATA")?.nonBlank()
            } else {
                System.getenv("XDG_CONFIG_HOME")?.nonBlank()
            } ?: Path.of(System.getProperty("user.home"), ".config").toString()
            return Path.of(directory, "Stop1984", "client-state.json")
        }

        // The value is trimmed before the check, so a value of only spaces counts as unset and a
        // padded path is used without its surrounding spaces.
        private fun String?.nonBlank(): String? = this?.trim()?.takeIf(String::isNotBlank)
    }
}

// Lenient readers for the stored JSON: a missing or mistyped value gives "", 0, false, null or an
// empty list, so older files that lack a field still load.
private fun JsonElement.objectOrNull(): JsonObject? = this as? JsonObject

private fun JsonObject.string(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

private fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

private fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

private fun JsonObject.boolean(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

private fun JsonObject.array(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()

private fun JsonObject.requiredStoredString(key: String): String =
    string(key).takeIf(String::isNotBlank) ?: error("Stored $key is missing")
