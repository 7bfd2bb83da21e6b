/*
 * Builds a read-only JSON diagnostics report from the service pipe, using two brokers that share
 * one client. collect reads execution capabilities and the key inventory, then queries managed
 * authority status only when an active key is in the active state. failure emits the same header
 * with ok false and an error object in place of results.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.ManagedProfilesBinding
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.IpcV3ResponseData.ActiveCredentialKey
import app.stop1984.core.ipc.IpcV3ResponseData.CredentialKeyInventory
import app.stop1984.core.ipc.IpcV3ResponseData.ManagedTargetAuthorityStatus
import com.sun.jna.platform.win32.Kernel32
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Read-only Windows target diagnostics.
 */
class Phase9TargetDiagnostics(
    private val productVersion: String,
    pipeClient: DesktopVpnServiceV3Client,
) {
    private val targetBroker = DesktopManagedTransitionBroker(pipeClient)
    private val keyBroker = DesktopCredentialKeyBroker(pipeClient)

    init {
        // Whole-string match of three dot-separated digit groups: "1.4.0" passes, while "1.4" or
        // "1.4.0-beta" make construction throw IllegalArgumentException.
        require(productVersion matches Regex("""[0-9]+\.[0-9]+\.[0-9]+"""))
    }

    suspend fun collect(): JsonObject {
        // The capability evidence's request and response are echoed under capability.
        val capability = targetBroker.executionCapabilitiesDiagnostics().requireValue("capabilities")
        val inventory = keyBroker.status().requireValue("key_inventory")
        // Only the two inventory variants that carry an active key yield one; any other variant
        // leaves it null.
        val activeKey = when (inventory) {
            is IpcV3ResponseData.CredentialKeyInventory.ActiveOnly -> inventory.activeKey
            is IpcV3ResponseData.CredentialKeyInventory.ActiveAndPending -> inventory.activeKey
            else -> null
        }
        val managedAuthority = when {
            // Authority is not queried without a usable key: a null key gives no_active_key, and a
            // key in any state other than active gives active_key_requires_recovery.
            activeKey == null || activeKey.state != "active" -> buildJsonObject {
                put("state", "not_queried")
                put("reason", if (activeKey == null) "no_active_key" else "active_key_requires_recovery")
            }
            else -> {
                val status = targetBroker.status(
                    ManagedProfilesBinding(
                        deviceId = activeKey.deviceId,
                        accountDeviceBindingId = activeKey.accountDeviceBindingId,
                        installationLineageId = activeKey.installationLineageId,
                        installationId = activeKey.installationId,
                        keyId = activeKey.keyId,
                    ),
                ).requireValue("authority")
                buildJsonObject {
                    put("state", "queried")
                    put("binding", activeProjection(activeKey))
                    put("status", authorityProjection(status))
                }
            }
        }
        // A successful report still carries error, set to JSON null, matching the error object
        // that failure writes.
        return header(ok = true).withFields(
            "capability" to buildJsonObject {
                put("request", capability.request)
                put("response", capability.response)
            },
            "key_inventory" to inventoryProjection(inventory),
            "authority" to managedAuthority,
            "error" to JsonNull,
        )
    }

    internal fun failure(failure: DiagnosticsFailure): JsonObject = header(false).withFields(
        "error" to buildJsonObject {
            put("stage", failure.stage)
            put("code", failure.code)
            put("retryable", failure.retryable)
        },
    )

    private fun header(ok: Boolean) = buildJsonObject {
        put("schema_version", 1)
        put("kind", "phase9_windows_target_diagnostics")
        put("product_version", productVersion)
        put("ipc_schema_version", 3)
        put("ok", ok)
    }
}

/*
 * Writes a one-shot diagnostics snapshot as a JSON file and returns a process exit code. main
 * checks its single argument and calls writePhase9TargetDiagnostics, which validates the path with
 * requireLocalDiagnosticsPath and opens the file exclusively. It then takes JSON from
 * Phase9TargetDiagnostics, or that object's failure document if a DiagnosticsFailure is thrown,
 * serialises it with canonicalDiagnosticsJson and forces it to disk. The projection helpers turn
 * broker IPC records into JsonObjects, and requireValue turns broker results into
 * DiagnosticsFailure. Any other exception prints a fixed JSON error line to stderr and yields exit
 * code 1.
 */

/**
 * Each path segment is checked against these names using its text before the first dot, with
 * trailing spaces trimmed and uppercased, so "nul.txt" and "com1 .log" are both rejected.
 */
private val WINDOWS_DEVICE_NAMES = setOf(
    "CON",
    "PRN",
    "AUX",
    "NUL",
    "CLOCK$",
    "CONIN$",
    "CONOUT$",
) + (1..9).flatMap { listOf("COM$it", "LPT$it") } +
    listOf("COM¹", "COM²", "COM³", "LPT¹", "LPT²", "LPT³")

/**
 * Matched case-insensitively anywhere in a managed label: a listed URL scheme followed by "://", a
 * PEM "-----BEGIN" header, or a password, private key or token name followed by ":" or "=";
 * "refresh_token=x" matches, "Office laptop" does not.
 */
private val SECRET_LABEL = Regex(
    """(?:stop1984|naive\+https|vless|trojan|ss|socks5?)://|-----BEGIN|(?:password|private[_-]?(?:key|seed)|(?:device[_-]?session|access|refresh)[_-]?token)\s*[:=]|authorization\s*[:=]""",
    RegexOption.IGNORE_CASE,
)

// GetDriveType values: removable, fixed and RAM disk.
private val LOCAL_DRIVE_TYPES = setOf(2, 3, 6)

/**
 * Returns the value on success and otherwise throws DiagnosticsFailure tagged with the caller's
 * stage; Rejected keeps the broker's own code and retryable flag, Unavailable is always retryable
 * and InvalidResponse never is.
 */
internal fun <Value : Any> CredentialBrokerResult<Value>.requireValue(
    stage: String,
): Value = when (this) {
    is CredentialBrokerResult.Success -> value
    is CredentialBrokerResult.Rejected ->
        throw DiagnosticsFailure(stage, code, retryable)
    CredentialBrokerResult.Unavailable ->
        throw DiagnosticsFailure(stage, "SERVICE_UNAVAILABLE", true)
    CredentialBrokerResult.InvalidResponse ->
        throw DiagnosticsFailure(stage, "INVALID_RESPONSE", false)
}

/**
 * Derives the active and pending keys from the inventory variant, so Absent yields null for both
 * and the output still carries every key, with JSON null values.
 */
internal fun inventoryProjection(inventory: CredentialKeyInventory): JsonObject {
    val active = when (inventory) {
        is CredentialKeyInventory.ActiveOnly -> inventory.activeKey
        is CredentialKeyInventory.ActiveAndPending -> inventory.activeKey
        else -> null
    }
    val pending = when (inventory) {
        is CredentialKeyInventory.PendingOnly -> inventory.pendingKey
        is CredentialKeyInventory.ActiveAndPending -> inventory.pendingKey
        else -> null
    }
    return JsonObject(
        buildMap {
            put(
                "inventory_state",
                JsonPrimitive(
                    when (inventory) {
                        is CredentialKeyInventory.Absent -> "absent"
                        is CredentialKeyInventory.PendingOnly -> "pending_only"
                        is CredentialKeyInventory.ActiveOnly -> "active_only"
                        is CredentialKeyInventory.ActiveAndPending -> "active_and_pending"
                    },
                ),
            )
            put("installation_id", JsonPrimitive(inventory.installationId))
            // Prefers the active key's device id and falls back to the pending one; with neither
            // it becomes JSON null.
            put("device_id", JsonPrimitive(active?.deviceId ?: pending?.deviceId))
            put(
                "active_key",
                active?.let { activeProjection(it) } ?: JsonNull,
            )
            // The pending projection adds previous_key_id and purpose, which the active projection
            // lacks.
            put(
                "pending_key",
                pending?.let { item ->
                    JsonObject(
                        mapOf(
                            "device_id" to JsonPrimitive(item.deviceId),
                            "installation_id" to JsonPrimitive(item.installationId),
                            "account_device_binding_id" to JsonPrimitive(item.accountDeviceBindingId),
                            "installation_lineage_id" to JsonPrimitive(item.installationLineageId),
                            "key_id" to JsonPrimitive(item.keyId),
                            "previous_key_id" to JsonPrimitive(item.previousKeyId),
                            "purpose" to JsonPrimitive(item.purpose),
                            "state" to JsonPrimitive(item.state),
                            "public_key_sha256" to JsonPrimitive(item.publicKeySha256),
                        ),
                    )
                } ?: JsonNull,
            )
        },
    )
}

/**
 * Uses the same field names as the pending projection, minus previous_key_id and purpose.
 */
private fun activeProjection(item: ActiveCredentialKey): JsonObject = JsonObject(
    mapOf(
        "device_id" to JsonPrimitive(item.deviceId),
        "installation_id" to JsonPrimitive(item.installationId),
        "account_device_binding_id" to JsonPrimitive(item.accountDeviceBindingId),
        "installation_lineage_id" to JsonPrimitive(item.installationLineageId),
        "key_id" to JsonPrimitive(item.keyId),
        "state" to JsonPrimitive(item.state),
        "public_key_sha256" to JsonPrimitive(item.publicKeySha256),
    ),
)

internal fun authorityProjection(status: ManagedTargetAuthorityStatus): JsonObject {
    // The whole projection is refused if any managed label has a control character or looks like a
    // secret, so no partial authority data is emitted; the failure is non-retryable with stage
    // "authority".
    if (status.profiles.any { profile ->
            profile.managedLabel.any(Char::isISOControl) ||
                SECRET_LABEL.containsMatchIn(profile.managedLabel)
        }
    ) {
        throw DiagnosticsFailure("authority", "UNSAFE_DIAGNOSTIC_PROJECTION", false)
    }
    return JsonObject(
        mapOf(
            "authority_state" to JsonPrimitive(status.authorityState),
            "delivery_mode" to JsonPrimitive(status.deliveryMode),
            "minimum_delivery_mode" to JsonPrimitive(status.minimumDeliveryMode),
            "authority_digest" to JsonPrimitive(status.authorityDigest),
            "bundle_id" to JsonPrimitive(status.bundleId),
            "bundle_revision" to status.bundleRevision?.let(::JsonPrimitive).orJsonNull(),
            "bundle_digest" to JsonPrimitive(status.bundleDigest),
            "credential_target_plan_digest" to JsonPrimitive(status.credentialTargetPlanDigest),
            "credential_target_envelope_digest" to JsonPrimitive(status.credentialTargetEnvelopeDigest),
            "client_capabilities_cache_until" to JsonPrimitive(status.clientCapabilitiesCacheUntil),
            "profile_keyset_version" to status.profileKeysetVersion?.let(::JsonPrimitive).orJsonNull(),
            "profile_signing_key_id" to JsonPrimitive(status.profileSigningKeyId),
            "last_verified_at" to JsonPrimitive(status.lastVerifiedAt),
            "journal_sequence" to JsonPrimitive(status.journalSequence),
            "profiles" to JsonArray(
                status.profiles.map { profile ->
                    JsonObject(
                        mapOf(
                            "profile_id" to JsonPrimitive(profile.profileId),
                            "managed_label" to JsonPrimitive(profile.managedLabel),
                        ),
                    )
                },
            ),
        ),
    )
}

/**
 * On a duplicate key the new field replaces the existing one, since the right side of the map plus
 * wins.
 */
internal fun JsonObject.withFields(vararg fields: Pair<String, JsonElement>): JsonObject =
    JsonObject(this + fields.toMap())

/**
 * Produces compact JSON with object keys sorted and array order kept, so equal trees give equal
 * bytes; {"b":1,"a":[true]} becomes {"a":[true],"b":1}. Keys are quoted and escaped by wrapping
 * them in JsonPrimitive.
 */
fun canonicalDiagnosticsJson(value: JsonElement): String = when (value) {
    is JsonObject -> value.keys.sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
        "${JsonPrimitive(key)}:${canonicalDiagnosticsJson(value.getValue(key))}"
    }
    is JsonArray -> value.joinToString(prefix = "[", postfix = "]", separator = ",") {
        canonicalDiagnosticsJson(it)
    }
    else -> value.toString()
}

suspend fun writePhase9TargetDiagnostics(
    outputPath: Path,
    productVersion: String,
    pipeClient: DesktopVpnServiceV3Client,
    maxBytes: Int = 131072,
): Int = try {
    requireLocalDiagnosticsPath(outputPath)
    val diagnostics = Phase9TargetDiagnostics(productVersion, pipeClient)
    // CREATE_NEW makes the open fail if the file already exists, and NOFOLLOW_LINKS stops a link
    // at the target from being followed.
    FileChannel.open(
        outputPath,
        StandardOpenOption.CREATE_NEW,
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS,
    ).use { output ->
        try {
            // Only DiagnosticsFailure becomes a written failure document with exit code 1; any
            // other exception reaches the cleanup below.
            val (json, exitCode) = try {
                diagnostics.collect() to 0
            } catch (failure: DiagnosticsFailure) {
                diagnostics.failure(failure) to 1
            }
            val bytes = canonicalDiagnosticsJson(json).encodeToByteArray()
            require(bytes.isNotEmpty() && bytes.size <= maxBytes)
            val buffer = ByteBuffer.wrap(bytes)
            // A channel write may be partial, so the loop runs until the buffer is drained, and a
            // zero-byte write counts as a failure rather than spinning.
            while (buffer.hasRemaining()) check(output.write(buffer) > 0)
            // Flushes content and metadata before the exit code is reported.
            output.force(true)
            exitCode
        } catch (outputError: Exception) {
            // After any failure the file is cut to zero length and flushed so no partial JSON is
            // left; cleanup errors are ignored and the original exception is rethrown.
            runCatching {
                output.truncate(0)
                output.force(true)
            }
            throw outputError
        }
    }
} catch (_: Exception) {
    // Catches failures from path validation, opening and the rethrow above, and reports them all
    // through the same fixed stderr line.
    diagnosticsOutputFailure()
}

// Rejects UNC paths, reserved Windows device names and non-local drives.
fun requireLocalDiagnosticsPath(path: Path) {
    // Rejects relative paths and ones containing "." or "..", e.g. "C:\a\..\b.json".
    require(path.isAbsolute && path == path.normalize())
    val raw = path.toString()
    // Rejects UNC paths in either separator form.
    require(!raw.startsWith("\\\\") && !raw.startsWith("//"))
    val parent = requireNotNull(path.parent)
    // The parent must exist, since toRealPath throws otherwise, and must equal its resolved form,
    // so a parent reached through a link or spelled in a different case fails.
    require(parent.toRealPath() == parent)
    if (System.getProperty("os.name").contains("Windows", ignoreCase = true)) {
        // Requires a drive-letter absolute path such as "C:\diag\out.json".
        require(raw.matches(Regex("""[A-Za-z]:\\.+""")))
        require(
            path.none { segment ->
                val value = segment.toString()
                // A colon in a segment would name an alternate data stream, and Windows drops
                // trailing dots and spaces, so each of these forms is rejected.
                value.contains(':') ||
                    value.endsWith('.') ||
                    value.endsWith(' ') ||
                    value.substringBefore('.').trimEnd(' ').uppercase(Locale.ROOT) in WINDOWS_DEVICE_NAMES
            },
        )
        val kernel32 = Kernel32.INSTANCE
        val root = path.root.toString()
        // The root string here is the drive root, such as "C:\", and only the drive types listed
        // above pass.
        require(kernel32.GetDriveType(root) in LOCAL_DRIVE_TYPES)
    }
    // The target must not exist, even as a dangling link.
    require(!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
}

/**
 * Takes exactly one argument, the output path, and requires the stop1984.app.version system
 * property; any setup failure gives the same stderr line and exit code 1.
 */
fun main(args: Array<String>) {
    val exitCode = try {
        require(args.size == 1)
        initializeDesktopVpnRelay()
        runBlocking {
            writePhase9TargetDiagnostics(
                outputPath = Path.of(args.single()),
                productVersion = requireNotNull(System.getProperty("stop1984.app.version")),
                pipeClient = WindowsVpnServiceV3PipeClient(),
            )
        }
    } catch (_: Exception) {
        diagnosticsOutputFailure()
    }
    // Exit code 0 returns normally; only non-zero codes end the process explicitly.
    if (exitCode != 0) exitProcess(exitCode)
}

/**
 * The line has the same stage/code/retryable shape as a diagnostics failure but never includes the
 * cause.
 */
private fun diagnosticsOutputFailure(): Int {
    System.err.println(
        """{"stage":"output","code":"DIAGNOSTICS_OUTPUT_FAILED","retryable":false}""",
    )
    return 1
}

private fun JsonPrimitive?.orJsonNull(): JsonElement = this ?: JsonNull
